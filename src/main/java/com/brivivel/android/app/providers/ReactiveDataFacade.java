package com.brivivel.android.app.providers;

import com.brivivel.android.app.dagger.AppStageScope;

import javax.inject.Inject;

/** Injected beside the datasets it stands for; its users reach the datasets themselves. */
@AppStageScope
public class ReactiveDataFacade {
    /**
     * No state of its own; the app-stage scope keeps one instance per component.
     */
    @Inject
    public ReactiveDataFacade() {
    }
}
