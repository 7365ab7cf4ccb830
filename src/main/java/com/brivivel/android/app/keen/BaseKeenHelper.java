/*
 * Base class for analytics reporters that send events through a single shared Keen client.
 * initializeKeen must run first: it builds and registers the client, sets the project from string
 * resources, sets global properties and base URL, and records the active scope. Each subclass
 * instance owns a background HandlerThread. Its reports are queued there only when the client is
 * initialized and the subclass's scope equals the recorded one. Report data is given as
 * alternating keys and values and becomes an event in the instance's collection.
 */
package com.brivivel.android.app.keen;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.brivivel.android.app.R;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

@SuppressWarnings("unused")
public abstract class BaseKeenHelper {
    /**
     * Scope values meant for initializeKeen and for subclasses' getReportScope.
     */
    public static final String SCOPE_STUDIO = "studioScope";
    public static final String SCOPE_APP = "builderAppScope";

    private final String collectionName;
    private final Handler reportHandler;
    /**
     * Shared by every helper. It stays null if initialization throws before it is assigned, and in
     * that case reportEvent sends nothing.
     */
    private static String keenReportScope;

    /**
     * Any exception during setup is logged and swallowed, so callers cannot tell that reporting is
     * off.
     */
    public static void initializeKeen(final Context context, String scope) {
        try {
            // build the client
            AndroidKeenClientBuilder clientBuilder = new AndroidKeenClientBuilder(context);
            KeenClient client = clientBuilder.build();

            // initalize the client
            KeenClient.initialize(client);

            KeenProject config = new KeenProject(
                    context.getString(R.string.keen_project_id),
                    context.getString(R.string.keen_write_key),
                    context.getString(R.string.keen_read_key));
            client.setDefaultProject(config);

            // globals
            HashMap<String, Object> globalProperties = new HashMap<String, Object>() {{
                put("platform", "Android");
                put("build", "v2.7.3.2");
            }};
            KeenClient.client().setGlobalProperties(globalProperties);

            //base url
            keenReportScope = scope;
            KeenClient.client().setBaseUrl(context.getString(R.string.keen_base_url));
        }catch (Exception e){
            Timber.e(e, "Keen initialization error");
        }
    }

    public BaseKeenHelper(String collectionName) {
        // Each helper starts its own thread, so events from one instance are sent in the order
        // they were reported.
        HandlerThread handlerThread = new HandlerThread("KeenReportHandlerThread");
        handlerThread.start();
        reportHandler = new Handler(handlerThread.getLooper());
        this.collectionName = collectionName;
    }

    /**
     * Subclasses override this to add common fields. It must return a new mutable map, because
     * sendToKeen puts pairs into it.
     */
    protected Map<String, Object> buildReportParams() {
        return new HashMap<>();
    }


    /**
     * Example: reportEvent("action", "install") posts an event whose params hold action=install
     * plus any base params.
     */
    protected void reportEvent(final String... data) {
        if(KeenClient.isInitialized() && !TextUtils.isEmpty(keenReportScope) && keenReportScope.equals(getReportScope())) {
            Timber.d("Keen send report: %s", Arrays.asList(data));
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

        KeenClient
                .client()
                .addEvent(collectionName, params);
    }

    protected abstract String getReportScope();

    public void reportInstall() {
        reportEvent("action", "install");
    }

    public void reportSession() {
        reportEvent("action", "session");
    }

}
