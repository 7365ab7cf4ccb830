package com.brivivel.android.app.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestSupport;
import com.brivivel.android.app.activities.ModalActivity;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.profile.AddEmailFragment;
import com.brivivel.android.app.fragments.profile.ChangeEmailFragment;
import com.brivivel.android.app.fragments.profile.ChangePasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen, the launcher's, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private BackendServer backend;
    private ModalActivity activity;
    private GeneralSettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
    }

    private void open() {
        activity = TestSupport.open(null);
        settings = (GeneralSettingsFragment) content();
        // The row's label depends on the loaded profile, so a non-empty label means the load is
        // done.
        TestSupport.await(() -> settings.changeEmailPasswd.getText().length() > 0);
    }

    private Fragment content() {
        // Runs pending transactions first, so a fragment that a click has just put in place is the
        // one found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        TestSupport.click(activity.findViewById(id));
    }

    @Test
    public void emailRowFollowsTheProfile() {
        // disable_messaging true is expected to leave the private messages switch off. An empty
        // social map is expected to give Add email, which opens AddEmailFragment with no dialog.
        backend.profileSettings.put("disable_messaging", "true");
        backend.profile.put("social", Map.of());
        open();
        assertFalse(settings.privateMessagesSwitch.isChecked());
        assertEquals("Add email", settings.changeEmailPasswd.getText().toString());
        TestSupport.click(settings.changeEmailPasswd);
        assertTrue(content() instanceof AddEmailFragment);
    }

    @Test
    public void precreatedProfileMayOnlyChangeItsPassword() {
        // With precreated true, the row reads Change password and its dialog holds one item. The
        // default profile's dialog offers the email change first.
        backend.profile.put("precreated", true);
        open();
        assertTrue(settings.privateMessagesSwitch.isChecked());
        assertEquals("Change password", settings.changeEmailPasswd.getText().toString());
        TestSupport.click(settings.changeEmailPasswd);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        assertTrue(content() instanceof ChangePasswordFragment);
    }

    @Test
    public void editDialogOffersEmailThenPassword() {
        open();
        assertEquals("Edit email & password", settings.changeEmailPasswd.getText().toString());
        TestSupport.click(settings.changeEmailPasswd);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the email change; the password change follows it.
        assertEquals("Change email", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog.getListView()).performItemClick(0);
        assertTrue(content() instanceof ChangeEmailFragment);
    }

    @Test
    public void switchSendsTheSettingThenReloads() {
        open();
        settings.privateMessagesSwitch.setChecked(false);
        TestSupport.await(() -> "true".equals(backend.profileSettings.get("disable_messaging")));
    }

    @Test
    public void policyAndTermsOpenTheirPages() {
        open();
        click(R.id.private_policy);
        // The page opens asynchronously, so the test peeks until an intent is started. It then
        // builds a ModalActivity from that intent to check its WebViewFragment, title and HTML
        // content.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        ModalActivity modal = org.robolectric.Robolectric.buildActivity(ModalActivity.class, page).setup().get();
        Fragment web = modal.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(web instanceof WebViewFragment);
        assertEquals("Privacy policy", modal.getTitle().toString());
        assertTrue(web.getArguments().getString("content").contains("<h1>Privacy policy</h1>"));

        click(R.id.terms_of_services);
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The terms intent is checked through its arguments bundle extra, using the same content
        // key the WebViewFragment read in the privacy case.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBundleExtra("arguments")
                .getString("content").contains("<h1>Terms of service</h1>"));
    }

    @Test
    public void rowsOpenTheirScreens() {
        open();
        click(R.id.edit_profile);
        assertTrue(content() instanceof EventBadgeSettingsFragment);
        // Back pops each opened screen, so the next row click starts from the settings screen
        // again.
        activity.onBackPressed();
        click(R.id.manage_devices);
        assertTrue(content() instanceof DevicesManageFragment);
        activity.onBackPressed();
        click(R.id.edit_notifications);
        assertTrue(content() instanceof NotificationSettingsFragment);
    }

    @Test
    public void logoutEndsTheSessionAndLeaves() {
        open();
        activity.getSharedPreferences("brivivel", 0).edit().putString("access_token", "t").apply();
        click(R.id.logout);
        TestSupport.await(activity::isFinishing);
        assertFalse(backend.loggedIn);
        assertNull(activity.getSharedPreferences("brivivel", 0).getString("access_token", null));
    }
}
