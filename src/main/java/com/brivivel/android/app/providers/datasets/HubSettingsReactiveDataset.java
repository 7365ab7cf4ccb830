/*
 * Caches the hub's settings for every subscriber. ReactiveDataset calls load, here
 * SocialProvider.hubSettings, when getUpdates is first asked for and again on each update.
 * @AppStageScope keeps one instance, and so one cache, per component.
 */
package com.brivivel.android.app.providers.datasets;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.providers.SocialProvider;

import javax.inject.Inject;

import rx.Observable;

@AppStageScope
public class HubSettingsReactiveDataset extends ReactiveDataset<HubSettings> {
    private final SocialProvider socialProvider;

    @Inject
    public HubSettingsReactiveDataset(SocialProvider socialProvider) {
        this.socialProvider = socialProvider;
    }

    @Override
    protected Observable<HubSettings> load() {
        return socialProvider.hubSettings();
    }
}
