package com.brivivel.android.app.fragments;

import android.content.Intent;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestSupport;
import com.brivivel.android.app.activities.ModalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import standin.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The About screen as ModalActivity hosts it; its title and app id line are checked in StartTest. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    private BackendServer backend;
    private ModalActivity activity;
    private PoweredByBrivivelFragment about;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The badge supplies name, email and phone. The demo request test later expects the phone
        // 555-0100 to reach the backend unchanged, with an empty string in third place.
        backend.badge = Map.of("id", "b1", "rev", "1", "attrs",
                Map.of("name", "Ada Lovelace", "email", "ada@company.example", "phone", "555-0100"));
        activity = TestSupport.open(new PoweredByBrivivelFragment());
        // Reads the fragment back from the android.R.id.content slot, so the tests hold whichever
        // instance the host attached.
        about = (PoweredByBrivivelFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        TestSupport.click(activity.findViewById(id));
    }

    @Test
    public void fieldsAreFilledFromTheBadge() {
        // The phone field is filled from the badge, so waiting for it makes the name and email
        // checks run after the load.
        TestSupport.await(() -> about.mPhoneEditText.getText().length() > 0);
        assertEquals("Ada Lovelace", about.mNameEditText.getText().toString());
        assertEquals("ada@company.example", about.mEmailEditText.getText().toString());
    }

    @Test
    public void demoRequestIsValidatedThenSent() {
        TestSupport.await(() -> about.mPhoneEditText.getText().length() > 0);
        // Three bad inputs are tried in turn: an empty email, an email with no domain and an empty
        // name. Each expects its own error text, and the size check after them proves that none of
        // the three clicks reached hub.requestDemo.
        about.mEmailEditText.setText("");
        click(R.id.request_a_demo_button);
        assertEquals("Email is empty", about.mEmailEditText.getEditText().getError().toString());
        about.mEmailEditText.setText("ada@");
        click(R.id.request_a_demo_button);
        assertEquals("Email is invalid", about.mEmailEditText.getEditText().getError().toString());
        about.mEmailEditText.setText("ada@company.example");
        about.mNameEditText.setText("");
        click(R.id.request_a_demo_button);
        assertEquals("Required", about.mNameEditText.getEditText().getError().toString());
        assertEquals(0, backend.demoRequests.size());

        about.mNameEditText.setText("Ada");
        click(R.id.request_a_demo_button);
        TestSupport.await(() -> TestSupport.dialogMessage() != null);
        assertEquals("We'll be in touch.", TestSupport.dialogMessage());
        assertEquals(Arrays.asList("Ada", "ada@company.example", "", "555-0100"), backend.demoRequests.get(0));
        assertEquals(android.view.View.VISIBLE, about.mAppIDView.getVisibility());
    }

    @Test
    public void failedDemoRequestShowsTheError() {
        backend.demoStatus = 500;
        TestSupport.await(() -> about.mPhoneEditText.getText().length() > 0);
        about.mNameEditText.setText("Ada");
        about.mEmailEditText.setText("ada@company.example");
        click(R.id.request_a_demo_button);
        TestSupport.await(() -> TestSupport.dialogMessage() != null);
        assertEquals(activity.getString(R.string.error), TestSupport.dialogMessage());
    }

    @Test
    public void contactOpensEmailChooserAndDialer() {
        // The email button starts a chooser, so the test unwraps the email intent from its
        // EXTRA_INTENT before checking the type and recipient.
        click(R.id.contact_us_via_email_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"support@company.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(R.id.contact_us_via_call_button);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1-800-555-0100", dial.getDataString());
    }

    @Test
    public void callWithoutDialerShowsAlert() {
        // With checkActivities on, Robolectric refuses to start an intent that no installed
        // activity resolves. The dial intent fails, the fragment is expected to fall back to an
        // alert, and no activity is recorded as started.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.contact_us_via_call_button);
        assertEquals(activity.getString(R.string.cant_find_app_to_call), TestSupport.dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
