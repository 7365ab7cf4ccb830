/*
 * Tests HoustonProvider as injected into AccessCodeActivity, against a backend reset before each
 * test. The cases cover config loading and caching, error routing on a refused reload, colour
 * updates, event-card filtering and the access-code form. Most drive the provider's Observables
 * through TestSupport.await, which pumps the main looper until enough values, an error or
 * completion arrive.
 */
package com.brivivel.android.app.activities;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestSupport;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.rest.SecurityRestException;
import com.brivivel.android.app.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import rx.observers.TestSubscriber;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The config provider as the app's component builds it, and the access code through AccessCodeActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAndAccessCodeTest {
    private BackendServer backend;
    private AccessCodeActivity activity;
    private HoustonProvider houston;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        activity = Robolectric.buildActivity(AccessCodeActivity.class).setup().get();
        // Taken from the activity, so the test uses the component-built instance that the app
        // itself uses.
        houston = activity.houstonProvider;
    }

    private static String color(AppStageConfig config) {
        // Assumes data is AppConfigDetails; any other type throws ClassCastException.
        return ((AppConfigDetails) config.data).appearance.color;
    }

    private String stored(String key) {
        // Appending "" turns a missing key into the string "null" and a stored number into its
        // digits, so 2 compares equal to "2".
        return activity.getSharedPreferences("brivivel", Context.MODE_PRIVATE).getAll().get(key) + "";
    }

    @Test
    public void configComesFromAssetsThenNetworkAndIsCachedEncrypted() {
        // The first value, with colour #1e88e5, arrives before the backend's snapshot 2, which has
        // #43a047.
        List<AppStageConfig> configs = TestSupport.await(houston.getApplicationConfig(), 2).getOnNextEvents();
        assertEquals("#1e88e5", color(configs.get(0)));
        assertEquals(2, configs.get(1).snapshot);
        assertEquals("#43a047", color(configs.get(1)));
        // The cached config must carry the encrypt prefix, and its version is stored beside it.
        assertTrue(Utils.isEncrypted(stored("app_config")));
        assertEquals("2", stored("app_config_version"));

        // within 30 s a new subscriber gets the replayed config and no request is sent
        assertEquals(2, TestSupport.await(houston.getApplicationConfig(), 1).getOnNextEvents().get(0).snapshot);
        assertEquals(1, backend.snapshotFetches);

        // version unchanged: the stand-in answers 304 and the cache, read back, stands in
        backend.configData.put("appearance", Map.of("color", "#000000"));
        // The new colour is not seen because the version stays 2: a second fetch is counted, but
        // the answer is the cached config with #43a047.
        AppStageConfig notModified = TestSupport.await(houston.pullAndCache(), 1).getOnNextEvents().get(0);
        assertEquals(2, backend.snapshotFetches);
        assertEquals("#43a047", color(notModified));
    }

    @Test
    public void failedReloadGoesToErrorsAndKeepsTheSavedConfig() {
        TestSubscriber<AppStageConfig> configs = TestSupport.await(houston.getApplicationConfig(), 2);
        TestSubscriber<Throwable> errors = new TestSubscriber<>();
        houston.errors().subscribe(errors);
        // Requiring a code makes the backend refuse the current token, which surfaces as a
        // SecurityRestException.
        backend.accessCode = "secret";

        // 99 values never arrive, so this waits until refresh completes or fails, then reads its
        // states: true first, false last.
        TestSubscriber<Boolean> refresh = TestSupport.await(houston.refresh(), 99);
        // The failure reaches errors() once, and configs gets a third value that is still snapshot
        // 2, the saved config.
        TestSupport.await(() -> errors.getValueCount() == 1 && configs.getValueCount() == 3);
        assertTrue(errors.getOnNextEvents().get(0) instanceof SecurityRestException);
        assertEquals(2, configs.getOnNextEvents().get(2).snapshot);
        List<Boolean> states = refresh.getOnNextEvents();
        assertEquals(true, states.get(0));
        assertEquals(false, states.get(states.size() - 1));
    }

    @Test
    public void colorIsSavedThenFollowsEachNewConfig() {
        TestSupport.await(houston.getApplicationConfig(), 2);
        TestSubscriber<Integer> colors = TestSupport.await(houston.getApplicationColor(), 1);
        assertEquals(Color.parseColor("#43a047"), (int) colors.getOnNextEvents().get(0));

        // Raising the version past 2 lets the new colour through, unlike the unchanged version in
        // the first test.
        backend.configVersion = 3;
        backend.configData.put("appearance", Map.of("color", "#e53935"));
        TestSupport.await(houston.pullAndCache(), 1);
        TestSupport.await(() -> colors.getValueCount() == 2);
        assertEquals(Color.parseColor("#e53935"), (int) colors.getOnNextEvents().get(1));
    }

    @Test
    public void eventCardsAnswerOnlyNewerVersions() {
        backend.eventCards.put("summit", Map.of("version", 3, "title", "Summit"));
        backend.eventCards.put("expo", Map.of("version", 1, "title", "Expo"));
        // Asks with the versions the app holds: summit's 3 is newer than the asked 2 and is
        // answered, while expo's 1 equals the asked 1 and is left out.
        Map<String, EventCardResponse> cards = TestSupport.await(
                houston.eventCards(Map.of("summit", 2, "expo", 1)), 1).getOnNextEvents().get(0);
        assertEquals(1, cards.size());
        assertEquals("Summit", cards.get("summit").title);
    }

    @Test
    public void accessCodeIsCheckedThenStored() {
        backend.accessCode = "open-sesame";
        EditText code = (EditText) activity.findViewById(R.id.access_code_et);
        TestSupport.click(activity.findViewById(R.id.access_code_submit));
        // An empty submit is rejected in the form straight after the click, with no wait for the
        // backend.
        assertEquals(activity.getString(R.string.required), code.getError().toString());

        code.setText("wrong");
        TestSupport.click(activity.findViewById(R.id.access_code_submit));
        // The wrong code's error appears only after the backend answers, so the test waits for it.
        TestSupport.await(() -> code.getError() != null
                && code.getError().toString().equals(activity.getString(R.string.invalid_access_code)));
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("brivivel", 0).getString("access_token", null));

        code.setText("open-sesame");
        TestSupport.click(activity.findViewById(R.id.access_code_submit));
        // Success finishes the activity, and the code itself is stored as access_token.
        TestSupport.await(activity::isFinishing);
        assertEquals("open-sesame", stored("access_token"));
    }
}
