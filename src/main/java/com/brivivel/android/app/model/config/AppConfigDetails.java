/*
 * Config content of the application type, carrying an appearance with a colour string.
 */
package com.brivivel.android.app.model.config;

public class AppConfigDetails extends ConfigDetails {
    public Appearance appearance;

    @Override
    public AppStageType getType() {
        return AppStageType.application;
    }

    public static class Appearance {
        public String color;
    }
}
