/*
 * Robolectric smoke tests that open screens through ModalActivity against a freshly reset test
 * backend. They check titles, texts, and which fragments get attached.
 */
package com.brivivel.android.app;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.activities.ModalActivity;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.settings.BadgePanelFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettingsFragment;
import com.brivivel.android.app.fragments.settings.GeneralSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Runs before each test, so every test starts from a reset backend.
     */
    @Before
    public void startStandIns() throws Exception {
        TestSupport.backend();
    }

    /** The README's start: the launcher's screen, its texts printed. */
    @Test
    public void launcherOpensSettings() {
        // Passing no fragment sends a plain ModalActivity intent, and the general settings screen
        // must then fill the content.
        ModalActivity activity = TestSupport.open(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof GeneralSettingsFragment);
        assertEquals("Settings", activity.getTitle().toString());
        // The printing only shows the screen's texts in the output; it asserts nothing.
        System.out.println("== " + activity.getTitle());
        printTexts(activity.findViewById(android.R.id.content));
    }

    static void printTexts(View view) {
        // Only shown TextViews are printed, and a TextView is never descended into. A hidden one
        // is skipped, since it is not a ViewGroup.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void aboutAndBadgeEditorOpen() {
        ModalActivity about = TestSupport.open(new PoweredByBrivivelFragment());
        assertEquals("About this app", about.getTitle().toString());
        // Three spaces separate the app id from the version, exactly as the screen's text reads.
        assertEquals("App ID: brivivel-demo   Version: v2.7.3.2",
                ((TextView) about.findViewById(R.id.appid_version_textview)).getText().toString());

        ModalActivity editor = TestSupport.open(EventBadgeSettingsFragment.newInstanceEditProfile("demo-event"));
        Fragment host = editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The badge panel is a child fragment of the editor, so it is looked up through the host's
        // child fragment manager under badge_panel_container.
        assertTrue(host.getChildFragmentManager().findFragmentById(R.id.badge_panel_container) instanceof BadgePanelFragment);
    }
}
