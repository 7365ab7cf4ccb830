/*
 * Data holder for an event card: its version and title.
 */
package com.brivivel.android.app.model.events;

public class EventCardResponse {
    public int version;
    public String title;
}
