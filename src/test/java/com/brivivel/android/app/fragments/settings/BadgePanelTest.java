package com.brivivel.android.app.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestSupport;
import com.brivivel.android.app.activities.AccessCodeActivity;
import com.brivivel.android.app.activities.ModalActivity;
import com.brivivel.android.app.model.ProfileDataBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The badge panel in EventBadgeSettingsFragment, as ModalActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class BadgePanelTest {
    private BackendServer backend;
    private ActivityController<ModalActivity> controller;
    private BadgePanelFragment panel;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The badge is a mutable HashMap so otherLoadErrorIsShownThenCloses can replace attrs. Tag
        // t1 is already on the badge, added at 1000.
        backend.badge = new HashMap<>(Map.of("id", "b1", "rev", "1", "attrs", Map.of("firstName", "Ada",
                "lastName", "Lovelace", "tags", List.of(Map.of("id", "t1", "addedAt", 1000)))));
        // The panel is expected to show two of these three tags: Music first, and Science checked
        // because the badge carries t1. Secret is marked hidden and is not among the two.
        backend.tags.add(Map.of("id", "t1", "name", "Science", "createdAt", 2000));
        backend.tags.add(Map.of("id", "t2", "name", "Music", "createdAt", 1000));
        backend.tags.add(Map.of("id", "t3", "name", "Secret", "createdAt", 500, "hidden", Map.of("status", true)));
        // Only the company field is hidden here, and loadsBadgeTagsAndHubSettings expects it to be
        // GONE.
        backend.hubSettings.put("hideProfileCompany", true);
    }

    private void open(ProfileDataBundle data) {
        EventBadgeSettingsFragment editor = EventBadgeSettingsFragment.newInstanceEditProfile("demo-event");
        editor.getArguments().putParcelable(BadgePanelFragment.DATA, data);
        controller = TestSupport.controller(editor);
        panel = (BadgePanelFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getChildFragmentManager().findFragmentById(R.id.badge_panel_container);
        // The wait ends on any of three outcomes: a loaded badge, the activity finishing (as on
        // refused access) or an error dialog. This lets open return for failing loads too.
        TestSupport.await(() -> panel.isBadgeLoaded() || controller.get().isFinishing() || TestSupport.dialogMessage() != null);
    }

    private CheckedTextView tag(int index) {
        return (CheckedTextView) panel.mInterestsTagsLayout.getChildAt(index);
    }

    private void save() {
        TestSupport.click(controller.get().findViewById(R.id.save_button));
    }

    @Test
    public void loadsBadgeTagsAndHubSettings() {
        open(null);
        assertEquals("Ada", panel.mFirstNameEditText.getText().toString());
        assertEquals(View.GONE, panel.mCompanyEditText.getVisibility());
        // With only company hidden, the contact info heading is expected to show. The test that
        // hides all five contact fields expects it gone.
        assertEquals(View.VISIBLE, panel.mContactInfoTextView.getVisibility());
        assertEquals(2, panel.mInterestsTagsLayout.getChildCount());
        assertEquals("Music", tag(0).getText().toString());
        assertTrue(tag(1).isChecked());
        assertTrue(controller.get().findViewById(R.id.badge_panel_container).isShown());
    }

    @Test
    public void withoutBadgeTheBundleFillsAndSaveCreates() {
        backend.badge = null;
        for (String field : new String[]{"Email", "Phone", "Website", "Location", "Bio"}) {
            backend.hubSettings.put("hideProfile" + field, true);
        }
        ProfileDataBundle data = new ProfileDataBundle();
        data.firstName = "Grace";
        open(data);
        assertEquals("Grace", panel.mFirstNameEditText.getText().toString());
        assertEquals(View.GONE, panel.mContactInfoTextView.getVisibility());
        save();
        TestSupport.await(() -> backend.badge != null);
        assertEquals("Grace", ((Map<?, ?>) backend.badge.get("attrs")).get("firstName"));
    }

    @Test
    public void refusedAccessOpensAccessCode() {
        backend.accessCode = "secret";
        open(null);
        assertEquals(AccessCodeActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void otherLoadErrorIsShownThenCloses() {
        // A string where attrs should be a map is expected to fail the load with a generic
        // message. The activity finishes only after the dialog is dismissed and the looper has
        // run.
        backend.badge.put("attrs", "broken");
        open(null);
        assertEquals("Can't load your badge now.", TestSupport.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void editsAreSavedWithTagsAndCountedBio() {
        open(null);
        // The text is 40 characters and the counter shows 120, that is, 160 minus the length.
        panel.mBioEditText.setText("0123456789012345678901234567890123456789");
        assertEquals("120", panel.bioLimitTextView.getText().toString());
        // Clicking Music adds a second tag. The saved list then has one entry with a fresh addedAt
        // above 1000 and one that keeps 1000.
        TestSupport.click(tag(0));
        // A name of a single space counts as empty, so this save stops at Required and rev stays
        // at 1.
        panel.mFirstNameEditText.setText(" ");
        save();
        assertEquals("Required", panel.mFirstNameEditText.getEditText().getError().toString());
        assertEquals("1", backend.badge.get("rev"));

        panel.mFirstNameEditText.setText("Augusta");
        save();
        TestSupport.await(() -> controller.get().isFinishing());
        Map<?, ?> attrs = (Map<?, ?>) backend.badge.get("attrs");
        assertEquals("2", backend.badge.get("rev"));
        assertEquals("Augusta", attrs.get("firstName"));
        List<?> tags = (List<?>) attrs.get("tags");
        assertEquals(1000L, ((Number) ((Map<?, ?>) tags.get(1)).get("addedAt")).longValue());
        assertTrue(((Number) ((Map<?, ?>) tags.get(0)).get("addedAt")).longValue() > 1000L);
    }

    @Test
    public void pickedImageIsUploadedAndSaved() throws Exception {
        open(null);
        // The test waits until the avatar has a click listener before clicking it.
        TestSupport.await(() -> panel.mAvatarImageView.hasOnClickListeners());
        TestSupport.click(panel.mAvatarImageView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker dialog is expected to offer a single item, and that item leads to an
        // ACTION_GET_CONTENT request.
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        ShadowActivity shadow = shadowOf(controller.get());
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File image = File.createTempFile("avatar", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestSupport.await(() -> backend.uploads.size() == 1);
        assertArrayEquals(new byte[]{1, 2, 3}, backend.uploads.get("img-0"));
        save();
        TestSupport.await(() -> "2".equals(backend.badge.get("rev")));
        assertEquals("http://127.0.0.1:8089/uploads/img-0", ((Map<?, ?>) backend.badge.get("attrs")).get("icon"));
    }

    @Test
    public void cancelledPickIsOnlyLoggedOtherErrorsAlert() {
        open(null);
        // An error carrying the cancel message is expected to leave no dialog, while any other
        // message alerts.
        panel.onImagePickError(new Exception("Image pick cancelled"));
        assertNull(TestSupport.dialogMessage());
        panel.onImagePickError(new Exception("disk full"));
        assertEquals("Sorry, the image could not be processed.", TestSupport.dialogMessage());
    }

    @Test
    public void namesSurviveRecreation() {
        open(null);
        panel.mLastNameEditText.setText("Byron");
        panel.mPositionEditText.setText("Countess");
        // recreate rebuilds the activity from its saved state, and the new panel instance must
        // still show the typed last name and position.
        controller.recreate();
        TestSupport.idle();
        BadgePanelFragment recreated = (BadgePanelFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getChildFragmentManager().findFragmentById(R.id.badge_panel_container);
        assertEquals("Byron", recreated.mLastNameEditText.getText().toString());
        assertEquals("Countess", recreated.mPositionEditText.getText().toString());
    }
}
