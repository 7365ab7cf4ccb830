/*
 * Dagger component that injects the listed screens. Its scope gives each scoped provider and
 * scoped class one instance per component, and the application builds one component per process.
 */
package com.brivivel.android.app.dagger.components;

import com.brivivel.android.app.activities.AccessCodeActivity;
import com.brivivel.android.app.dagger.AppStageModule;
import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.settings.BadgePanelFragment;
import com.brivivel.android.app.fragments.settings.GeneralSettingsFragment;

import dagger.Component;

@AppStageScope
@Component(modules = AppStageModule.class)
public interface AppStageComponent {
    void inject(PoweredByBrivivelFragment fragment);

    void inject(GeneralSettingsFragment fragment);

    void inject(BadgePanelFragment fragment);

    void inject(AccessCodeActivity activity);
}
