/*
 * Caches the user's badge for every subscriber. ReactiveDataset calls load, here
 * SocialProvider.badge, when getUpdates is first asked for and again on each update.
 * @AppStageScope keeps one instance, and so one cache, per component.
 */
package com.brivivel.android.app.providers.datasets;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.SocialProvider;

import javax.inject.Inject;

import rx.Observable;

@AppStageScope
public class BadgeReactiveDataset extends ReactiveDataset<Badge> {
    private final SocialProvider socialProvider;

    @Inject
    public BadgeReactiveDataset(SocialProvider socialProvider) {
        this.socialProvider = socialProvider;
    }

    @Override
    protected Observable<Badge> load() {
        return socialProvider.badge();
    }
}
