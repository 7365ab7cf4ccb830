/*
 * Caches the hub's badge tags for every subscriber. ReactiveDataset calls load, here
 * SocialProvider.badgeTags, when getUpdates is first asked for and again on each update.
 * @AppStageScope keeps one instance, and so one cache, per component.
 */
package com.brivivel.android.app.providers.datasets;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.model.profile.tags.BadgeTag;
import com.brivivel.android.app.providers.SocialProvider;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;

@AppStageScope
public class BadgeTagsReactiveDataset extends ReactiveDataset<List<BadgeTag>> {
    private final SocialProvider socialProvider;

    @Inject
    public BadgeTagsReactiveDataset(SocialProvider socialProvider) {
        this.socialProvider = socialProvider;
    }

    @Override
    protected Observable<List<BadgeTag>> load() {
        return socialProvider.badgeTags();
    }
}
