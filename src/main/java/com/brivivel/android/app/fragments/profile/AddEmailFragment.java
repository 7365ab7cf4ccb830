package com.brivivel.android.app.fragments.profile;

import android.support.v4.app.Fragment;

/** The screen's plainest form: it opens, and does nothing more yet. */
public class AddEmailFragment extends Fragment {
}
