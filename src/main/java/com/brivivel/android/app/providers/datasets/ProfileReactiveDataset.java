/*
 * Caches the user's profile for every subscriber. ReactiveDataset calls load, here
 * ProfileProvider.profile, when getUpdates is first asked for and again on each update.
 * @AppStageScope keeps one instance, and so one cache, per component.
 */
package com.brivivel.android.app.providers.datasets;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ProfileProvider;

import javax.inject.Inject;

import rx.Observable;

@AppStageScope
public class ProfileReactiveDataset extends ReactiveDataset<Profile> {
    private final ProfileProvider profileProvider;

    @Inject
    public ProfileReactiveDataset(ProfileProvider profileProvider) {
        this.profileProvider = profileProvider;
    }

    @Override
    protected Observable<Profile> load() {
        return profileProvider.profile();
    }
}
