/*
 * Builds launch intents that carry a fragment's class name and arguments, and on creation rebuilds
 * that fragment by reflection inside the content view. After a configuration change the fragment
 * manager restores the fragment itself, so a new one is created only when none is present; the
 * title is set in both cases.
 */
package com.brivivel.android.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivivel.android.app.fragments.settings.GeneralSettingsFragment;
import com.brivivel.android.app.utils.AppMetadataHelper;

/** Hosts the fragment its intent names; the settings screen when it names none. */
public class ModalActivity extends BaseActivity {
    private static final String EXTRA_FRAGMENT = "fragment";
    private static final String EXTRA_ARGUMENTS = "arguments";

    public static Intent intent(Context context, Fragment fragment) {
        // Only the class name and arguments travel, not the instance, so the fragment class needs
        // a public no-argument constructor for Fragment.instantiate.
        return new Intent(context, ModalActivity.class)
                .putExtra(EXTRA_FRAGMENT, fragment.getClass().getName())
                .putExtra(EXTRA_ARGUMENTS, fragment.getArguments());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
            fragment = name == null
                    ? GeneralSettingsFragment.newInstance(new AppMetadataHelper(this).getEventId())
                    : Fragment.instantiate(this, name, getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
        showTitle(fragment);
    }
}
