/*
 * Wraps the backend's profile calls as Observables. Each method builds a JSON-RPC request from its
 * method name and params, and sends it through accessManager.authorizedCall, which supplies the
 * access token to the RestClient lambda; the injected apiKey goes with every request. Only logout
 * touches local state: it clears the stored session through PersistenceManager after the backend
 * answers.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rpc.RpcRequest;

import javax.inject.Inject;

import rx.Observable;

/** The signed-in user's profile on the backend. */
public class ProfileProvider {
    private final RestClient restClient;
    private final AccessManager accessManager;
    private final PersistenceManager persistenceManager;
    private final String apiKey;

    @Inject
    public ProfileProvider(RestClient restClient, AccessManager accessManager,
                           PersistenceManager persistenceManager, @ApiKey String apiKey) {
        this.restClient = restClient;
        this.accessManager = accessManager;
        this.persistenceManager = persistenceManager;
        this.apiKey = apiKey;
    }

    /**
     * ProfileReactiveDataset uses this as its load, so the answer reaches every subscriber of that
     * dataset.
     */
    public Observable<Profile> profile() {
        return accessManager.authorizedCall(token -> restClient.profile(new RpcRequest("profile.get"), apiKey, token));
    }

    /** Stores one profile setting; answers the value stored. */
    public Observable<String> profileSettings(String key, Object value) {
        return accessManager.authorizedCall(token -> restClient.call(new RpcRequest("profile.settings", key, value), apiKey, token));
    }

    /** Ends the session on the backend, then forgets it here. */
    public Observable<String> logout() {
        // clearSession is chained with doOnNext, so it runs only when the backend answers; if the
        // call errors, the stored session stays.
        return accessManager.authorizedCall(token -> restClient.call(new RpcRequest("profile.logout"), apiKey, token))
                .doOnNext(result -> persistenceManager.clearSession());
    }
}
