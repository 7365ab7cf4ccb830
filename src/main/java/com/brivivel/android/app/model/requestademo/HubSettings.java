package com.brivivel.android.app.model.requestademo;

/** Which badge fields the hub hides from its users. */
public class HubSettings {
    /**
     * Every flag defaults to false, so a field is shown unless the hub sets its flag.
     */
    public boolean hideProfileCompany;
    public boolean hideProfilePosition;
    public boolean hideProfilePhone;
    public boolean hideProfileEmail;
    public boolean hideProfileWebsite;
    public boolean hideProfileLocation;
    public boolean hideProfileBio;
}
