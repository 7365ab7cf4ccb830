package com.brivivel.android.app.dagger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** One instance per application stage (the app's lifetime). */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface AppStageScope {
}
