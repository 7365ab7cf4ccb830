package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import javax.inject.Inject;

/** Reads the app's identity from the manifest's meta-data. */
public class AppMetadataHelper {
    private final Bundle metaData;

    @Inject
    public AppMetadataHelper(Context context) {
        // Reading the app's own package is not expected to fail; if it does, construction fails
        // with an unchecked exception.
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAppId() {
        // Null when the manifest lacks the key; isSingle's getBoolean answers false instead.
        return metaData.getString("app_id");
    }

    public String getEventId() {
        return metaData.getString("event_id");
    }

    /** A single app serves one event of its own, so its requests name no event. */
    public boolean isSingle() {
        return metaData.getBoolean("single_app");
    }
}
