/*
 * Wraps one private preferences file and is scoped, so the app shares one instance and one colour
 * stream. Writes use apply: they land in memory at once and reach disk later, and readers in the
 * same process see them immediately. Saving a colour also notifies subscribers, who then read it
 * back through getApplicationColor.
 */
package com.brivivel.android.app.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.dagger.AppStageScope;

import javax.inject.Inject;

import rx.Observable;
import rx.subjects.PublishSubject;

/** The app's stored state: the cached config with its version and settings, the colour and the session. */
@AppStageScope
public class PersistenceManager {
    private static final String APP_CONFIG = "app_config";
    private static final String APP_CONFIG_VERSION = "app_config_version";
    private static final String APP_CONFIG_SETTINGS = "app_config_settings";
    private static final String APP_COLOR = "app_color";
    private static final String ACCESS_TOKEN = "access_token";

    private final SharedPreferences preferences;
    /**
     * A PublishSubject replays nothing, so subscribers hear only colour saves made after they
     * subscribe.
     */
    private final PublishSubject<Void> colorUpdates = PublishSubject.create();

    @Inject
    public PersistenceManager(Context context) {
        preferences = context.getSharedPreferences("brivivel", Context.MODE_PRIVATE);
    }

    public String getAppConfig() {
        return preferences.getString(APP_CONFIG, null);
    }

    public int getCurrentApplicationVersion() {
        return preferences.getInt(APP_CONFIG_VERSION, 0);
    }

    public String getAppConfigSettings() {
        return preferences.getString(APP_CONFIG_SETTINGS, null);
    }

    /**
     * The three values are written in one edit, so they are committed together and a config is
     * never paired with another version's settings.
     */
    public void saveApplicationConfig(String config, int version, String settings) {
        preferences.edit()
                .putString(APP_CONFIG, config)
                .putInt(APP_CONFIG_VERSION, version)
                .putString(APP_CONFIG_SETTINGS, settings)
                .apply();
    }

    /** the saved colour, or null when none is saved */
    public Integer getApplicationColor() {
        // contains is checked first because getInt needs a default, and a stored 0 must stay
        // distinct from no colour.
        return preferences.contains(APP_COLOR) ? preferences.getInt(APP_COLOR, 0) : null;
    }

    public void saveApplicationColor(int color) {
        preferences.edit().putInt(APP_COLOR, color).apply();
        colorUpdates.onNext(null);
    }

    public Observable<Void> getApplicationColorUpdates() {
        return colorUpdates.asObservable();
    }

    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    public void saveAccessToken(String token) {
        preferences.edit().putString(ACCESS_TOKEN, token).apply();
    }

    public void clearSession() {
        // Removes only the token; the cached config and the colour remain.
        preferences.edit().remove(ACCESS_TOKEN).apply();
    }
}
