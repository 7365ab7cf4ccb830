package com.brivivel.android.app.fragments.settings;

import android.support.v4.app.Fragment;

/** The badge editor's panel of linked social accounts; it takes the editor's activity results. */
public class SocialPanelFragment extends Fragment {
    /**
     * Takes no arguments, so every instance starts the same.
     */
    public static SocialPanelFragment newInstance() {
        return new SocialPanelFragment();
    }
}
