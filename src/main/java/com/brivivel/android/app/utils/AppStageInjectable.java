package com.brivivel.android.app.utils;

import com.brivivel.android.app.dagger.components.AppStageComponent;

/** A screen whose @Inject fields the app's component fills when it attaches. */
public interface AppStageInjectable {
    void injectMembers(AppStageComponent component);
}
