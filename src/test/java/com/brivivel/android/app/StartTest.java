package com.brivivel.android.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.activities.ModalActivity;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.settings.BadgePanelFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettingsFragment;
import com.brivivel.android.app.fragments.settings.GeneralSettingsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AnalyticsServer;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startStandIns() throws Exception {
        BackendServer.start().reset();
        AnalyticsServer.start();
    }

    static ModalActivity open(Fragment fragment) {
        Intent intent = fragment == null ? new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class)
                : ModalActivity.intent(RuntimeEnvironment.getApplication(), fragment);
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The README's start: the launcher's screen, its texts printed. */
    @Test
    public void launcherOpensSettings() {
        ModalActivity activity = open(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof GeneralSettingsFragment);
        assertEquals("Settings", activity.getTitle().toString());
        System.out.println("== " + activity.getTitle());
        printTexts(activity.findViewById(android.R.id.content));
    }

    static void printTexts(View view) {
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
        ModalActivity about = open(new PoweredByBrivivelFragment());
        assertEquals("About this app", about.getTitle().toString());
        assertEquals("App ID: brivivel-demo   Version: v2.7.3.2",
                ((TextView) about.findViewById(R.id.appid_version_textview)).getText().toString());

        ModalActivity editor = open(EventBadgeSettingsFragment.newInstanceEditProfile("demo-event"));
        Fragment host = editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(host.getChildFragmentManager().findFragmentById(R.id.badge_panel_container) instanceof BadgePanelFragment);
    }
}
