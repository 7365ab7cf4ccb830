/*
 * Template for screens: subclasses give a layout id, and the lifecycle injects dependencies on
 * attach, reads annotated arguments on create, and inflates and binds the views. On view
 * destruction it cancels every subscription added through addSubscription, then unbinds.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.activities.BaseActivity;
import com.brivivel.android.app.utils.AppStageInjectable;
import com.hannesdorfmann.fragmentargs.FragmentArgs;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/** A screen with its layout bound by ButterKnife, its injections and its subscriptions, kept while its view lives. */
public abstract class BaseAppFragment extends Fragment {
    /**
     * This is cleared, not unsubscribed, in each onDestroyView, so it stays usable when the view
     * is recreated from the back stack.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private Unbinder unbinder;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so injected fields are set by the time subclasses read them there
        // or later.
        if (this instanceof AppStageInjectable) {
            ((AppStageInjectable) this).injectMembers(BrivivelApplication.component(context));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentArgs.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Subscriptions are cleared first, so no callback can touch a view after unbinding clears
        // the fields.
        subscriptions.clear();
        unbinder.unbind();
        super.onDestroyView();
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /** Keeps a subscription that feeds the view. */
    protected void bindSubscription(Subscription subscription) {
        addSubscription(subscription);
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public boolean startInModalMode() {
        return false;
    }

    public String getTitle(Context context) {
        return null;
    }

    /** Leaves this screen: back to the one before it, or out of the activity. */
    protected void closeFragment() {
        // Goes through the activity's back handling, so an activity that overrides onBackPressed,
        // like the access code screen, decides what closing means.
        getActivity().onBackPressed();
    }
}
