package com.brivivel.android.app.model.profile;

import java.util.HashMap;
import java.util.Map;

public class Profile {
    /**
     * Both maps start empty, so a new Profile can be read without null checks.
     */
    public Map<String, String> settings = new HashMap<>();
    /** social network name to the account's login; "brivivel" is the email login */
    public Map<String, String> social = new HashMap<>();
    public boolean precreated;

    public boolean isPrecreated() {
        return precreated;
    }
}
