package com.brivivel.android.app.fragments.base;

import com.brivivel.android.app.R;
import com.brivivel.android.app.providers.ProfileProvider;
import com.brivivel.android.app.providers.datasets.ProfileReactiveDataset;
import com.brivivel.android.app.utils.AppStageInjectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/** A screen of the signed-in profile, which can log it out. */
public abstract class BaseLogoutFragment extends BaseAppFragment implements AppStageInjectable {
    /**
     * Filled in BaseAppFragment.onAttach through AppStageInjectable.
     */
    @Inject
    protected ProfileReactiveDataset profileDataset;
    @Inject
    protected ProfileProvider profileProvider;

    /** Runs the logout, then leaves the screen; a failure is shown and the screen stays. */
    protected void performLogout(Observable<?> logout) {
        // Held with the view's subscriptions, so leaving the view drops the outcome. Results come
        // on the main thread because finish and the error dialog need the UI thread.
        addSubscription(logout
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> getActivity().finish(),
                        throwable -> Utils.userError(getActivity(), throwable, getString(R.string.error), "logout failed")));
    }
}
