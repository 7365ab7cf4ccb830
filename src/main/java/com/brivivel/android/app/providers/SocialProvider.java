/*
 * Wraps the backend's badge and hub calls. Each method builds a JSON-RPC request from its method
 * name and positional params, and sends it through accessManager.authorizedCall, which hands the
 * access token to the RestClient lambda along with the injected apiKey. The three reads feed the
 * badge, tag and hub-settings datasets. Create and save answer only an id and a revision, not the
 * badge.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.BadgeAttributes;
import com.brivivel.android.app.model.profile.tags.BadgeTag;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rpc.RpcRequest;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;

/** The user's badge, the hub's tags and the hub's settings on the backend. */
public class SocialProvider {
    private final RestClient restClient;
    private final AccessManager accessManager;
    private final String apiKey;

    @Inject
    public SocialProvider(RestClient restClient, AccessManager accessManager, @ApiKey String apiKey) {
        this.restClient = restClient;
        this.accessManager = accessManager;
        this.apiKey = apiKey;
    }

    /** the user's badge, null when there is none yet */
    public Observable<Badge> badge() {
        return accessManager.authorizedCall(token -> restClient.badge(new RpcRequest("social.badge.get"), apiKey, token));
    }

    /** answers the new badge's id and revision */
    public Observable<String[]> badgeCreate(BadgeAttributes attrs) {
        // No id or revision is sent; the answer supplies the id and revision that badgeSave takes.
        return accessManager.authorizedCall(token -> restClient.badgeRevision(new RpcRequest("social.badge.create", attrs), apiKey, token));
    }

    /** answers the badge's id and its new revision */
    public Observable<String[]> badgeSave(String id, String rev, BadgeAttributes attrs) {
        // Params are positional, so the backend reads them in this order: id, rev, attrs.
        return accessManager.authorizedCall(token -> restClient.badgeRevision(new RpcRequest("social.badge.save", id, rev, attrs), apiKey, token));
    }

    public Observable<List<BadgeTag>> badgeTags() {
        return accessManager.authorizedCall(token -> restClient.badgeTags(new RpcRequest("social.badge.tags"), apiKey, token));
    }

    public Observable<HubSettings> hubSettings() {
        return accessManager.authorizedCall(token -> restClient.hubSettings(new RpcRequest("hub.settings"), apiKey, token));
    }
}
