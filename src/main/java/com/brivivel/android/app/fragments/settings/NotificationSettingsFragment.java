package com.brivivel.android.app.fragments.settings;

import android.support.v4.app.Fragment;

/** The screen's plainest form: it opens, and does nothing more yet. */
public class NotificationSettingsFragment extends Fragment {
}
