package com.brivivel.android.app.model.config;

/** A config snapshot as the hub sends it: its version, its content and the settings it was asked with. */
public class AppStageConfig {
    public int snapshot;
    public ConfigDetails data;
    public Settings settings;

    /**
     * Called after parsing. A snapshot without data throws instead of being used.
     */
    public void postParseValidate() {
        if (data == null) {
            throw new IllegalStateException("config snapshot " + snapshot + " has no data");
        }
    }

    public static class Settings {
        public Scope scope;

        /**
         * No-argument constructor for JSON parsing.
         */
        public Settings() {
        }

        public Settings(Scope scope) {
            this.scope = scope;
        }
    }

    public static class Scope {
        public String platform = "android";
    }
}
