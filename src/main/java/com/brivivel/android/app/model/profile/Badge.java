/*
 * Data holder for a badge: its id, revision and attributes.
 */
package com.brivivel.android.app.model.profile;

public class Badge {
    public String id;
    public String rev;
    public BadgeAttributes attrs;
}
