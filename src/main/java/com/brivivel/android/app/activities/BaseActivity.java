/*
 * Base for the app's activities: it reads the app id once at creation and swaps full-screen
 * fragments, taking the title from fragments that provide one.
 */
package com.brivivel.android.app.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.AppMetadataHelper;

public abstract class BaseActivity extends AppCompatActivity {
    public String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = new AppMetadataHelper(this).getAppId();
    }

    /** Shows the fragment in place of the current one; back returns to it. */
    public void switchContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        showTitle(fragment);
    }

    protected void showTitle(Fragment fragment) {
        // A null title leaves the activity's current title as it is, and fragments that don't
        // extend BaseAppFragment never change it.
        if (fragment instanceof BaseAppFragment && ((BaseAppFragment) fragment).getTitle(this) != null) {
            setTitle(((BaseAppFragment) fragment).getTitle(this));
        }
    }
}
