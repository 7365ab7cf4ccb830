/*
 * Runs once per process before any activity starts: logging first, then the injection component,
 * then analytics, so later screens can reach the component through the static accessor.
 */
package com.brivivel.android.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.dagger.AppStageModule;
import com.brivivel.android.app.dagger.components.AppStageComponent;
import com.brivivel.android.app.dagger.components.DaggerAppStageComponent;
import com.brivivel.android.app.keen.AppKeenHelper;
import com.brivivel.android.app.keen.BaseKeenHelper;

import timber.log.Timber;

/** Builds the app's component and starts analytics: install once, a session each start. */
public class BrivivelApplication extends Application {
    private AppStageComponent component;

    public static AppStageComponent component(Context context) {
        // This casts the application context, so any Activity or Service context works here, but
        // the cast throws ClassCastException if the Application is another class.
        return ((BrivivelApplication) context.getApplicationContext()).component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        component = DaggerAppStageComponent.builder().appStageModule(new AppStageModule(this)).build();

        BaseKeenHelper.initializeKeen(this, BaseKeenHelper.SCOPE_APP);
        AppKeenHelper keenHelper = new AppKeenHelper();
        SharedPreferences preferences = getSharedPreferences("keen", MODE_PRIVATE);
        // The flag is written before the report is sent, so a failed report or a crash afterwards
        // never sends it again; clearing the app's data resets the flag.
        if (!preferences.getBoolean("install_reported", false)) {
            preferences.edit().putBoolean("install_reported", true).apply();
            keenHelper.reportInstall();
        }
        keenHelper.reportSession();
    }
}
