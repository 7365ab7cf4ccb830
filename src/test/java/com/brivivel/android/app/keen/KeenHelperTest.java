package com.brivivel.android.app.keen;

import com.brivivel.android.app.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start reports to the analytics stand-in; a helper of another scope sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class KeenHelperTest {
    /** before the first test's Application starts */
    @BeforeClass
    public static void startAnalytics() throws Exception {
        AnalyticsServer.start();
    }

    @Test
    public void appStartReportsInstallAndSession() throws Exception {
        List<Map<String, Object>> events = AnalyticsServer.start().events(AppKeenHelper.COLLECTION);
        TestSupport.await(() -> events.stream().anyMatch(event -> "session".equals(event.get("action"))));
        Map<String, Object> session = events.stream().filter(event -> "session".equals(event.get("action"))).findFirst().get();
        assertEquals("Android", session.get("platform"));
        assertEquals("v2.7.3.2", session.get("build"));
        assertTrue(events.stream().anyMatch(event -> "install".equals(event.get("action"))));
    }

    @Test
    public void helperOfAnotherScopeSendsNothing() throws Exception {
        AnalyticsServer analytics = AnalyticsServer.start();
        new BaseKeenHelper("studio_usage") {
            @Override
            protected String getReportScope() {
                return SCOPE_STUDIO;
            }
        }.reportSession();
        // There is no event to wait on when nothing should be sent, so a fixed pause gives any
        // stray post time to arrive.
        Thread.sleep(500);
        assertEquals(0, analytics.events("studio_usage").size());
    }
}
