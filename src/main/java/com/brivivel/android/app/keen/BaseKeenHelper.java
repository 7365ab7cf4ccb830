package com.brivivel.android.app.keen;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.brivivel.android.app.R;

import d.b.a.b.g_2;
import d.b.a.b.m;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for analytics reporters that send to one collection, only while the process-wide scope
 * matches the subclass scope.
 */
@SuppressWarnings("unused")
public abstract class BaseKeenHelper {
    public static final String SCOPE_STUDIO = "studioScope";
    public static final String SCOPE_APP = "builderAppScope";

    private final String collectionName;
    private final Handler reportHandler;
    private static String keenReportScope;

    /**
     * Sets up the shared client, keys, global properties, scope and base URL once; any failure is
     * logged and leaves reporting off.
     */
    public static void initializeKeen(final Context context, String scope) {
        try {
            // build the client
            d.b.a.a.b_2 clientBuilder = new d.b.a.a.b_2(context);
            g_2 client = clientBuilder.f();

            // initalize the client
            g_2.a(client);

            m config = new m(
                    context.getString(R.string.keen_project_id),
                    context.getString(R.string.keen_write_key),
                    context.getString(R.string.keen_read_key));
            client.b(config);

            // globals
            HashMap<String, Object> globalProperties = new HashMap<String, Object>() {{
                put("platform", "Android");
                put("build", "v2.7.3.2");
            }};
            g_2.a().a(globalProperties);

            //base url
            keenReportScope = scope;
            g_2.a().a(context.getString(R.string.keen_base_url));
        }catch (Exception e){
            h.a.a_2.b(e, "Keen initialization error");
        }
    }

    /**
     * Each instance starts its own handler thread, so sending never runs on the caller's thread;
     * the thread is never stopped.
     */
    public BaseKeenHelper(String collectionName) {
        HandlerThread handlerThread = new HandlerThread("KeenReportHandlerThread");
        handlerThread.start();
        reportHandler = new Handler(handlerThread.getLooper());
        this.collectionName = collectionName;
    }

    protected Map<String, Object> buildReportParams() {
        return new HashMap<>();
    }


    protected void reportEvent(final String... data) {
        // Reports are dropped unless the client check passes and the scope set at init equals this
        // helper's scope.
        if(g_2.b() && !TextUtils.isEmpty(keenReportScope) && keenReportScope.equals(getReportScope())) {
            h.a.a_2.a("Keen send report: %s", Arrays.asList(data));
            reportHandler.post(() -> sendToKeen(data));
        }
    }

    void sendToKeen(String[] data) {
        Map<String, Object> params = buildReportParams();

        // data holds key/value pairs one after another
        for (int i = 0; i < data.length; i += 2) {
            String key = data[i];
            String value = data[i + 1];
            if (key != null && value != null) {
                params.put(key, value);
            }
        }

        g_2
                .a()
                .a(collectionName, params);
    }

    protected abstract String getReportScope();

    public void reportInstall() {
        reportEvent("action", "install");
    }

    public void reportSession() {
        reportEvent("action", "session");
    }

}
