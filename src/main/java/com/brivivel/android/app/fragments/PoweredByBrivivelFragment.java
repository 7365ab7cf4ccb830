/*
 * Shows a modal about-this-app screen that prefills a demo-request form from the user's profile
 * badge, validates it, and sends it through HoustonProvider, and also offers email and phone
 * contact. Dagger fills the injected provider and dataset through injectMembers, and onViewCreated
 * reads the dataset, so injection has to come first. A request switches the layout to its progress
 * state, and the first stream notification switches it back to content before the result alert is
 * shown.
 */
package com.brivivel.android.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.dagger.components.AppStageComponent;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.datasets.BadgeReactiveDataset;
import com.brivivel.android.app.utils.AppStageInjectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.widget.FloatLabelEditText;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class PoweredByBrivivelFragment extends BaseAppFragment implements
        AppStageInjectable {

    @BindView(R.id.name_edittext)
    FloatLabelEditText mNameEditText;
    @BindView(R.id.email_edittext)
    FloatLabelEditText mEmailEditText;
    @BindView(R.id.phone_edittext)
    FloatLabelEditText mPhoneEditText;
    @BindView(R.id.appid_version_textview)
    TextView mAppIDView;

    @BindView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @Inject
    HoustonProvider houstonProvider;
    @Inject
    BadgeReactiveDataset badgeDataset;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_powered_by_brivivel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout starts in content state, because it only shows progress while a demo request
        // is in flight.
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);

        mAppIDView.setText(String.format("App ID: %s   Version: %s", getBaseActivity().appId, "v2.7.3.2"));

        // Null badges are filtered out before fillFromBadge dereferences badge.attrs. The results
        // are moved to the main thread because fillFromBadge writes into views.
        bindSubscription(
                badgeDataset.getUpdates()
                .filter(RxUtils.notNull)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::fillFromBadge)
        );
    }

    void fillFromBadge(Badge badge) {
        Utils.setValueIfEmpty(badge.attrs.name, mNameEditText.getEditText());
        Utils.setValueIfEmpty(badge.attrs.email, mEmailEditText.getEditText());
        Utils.setValueIfEmpty(badge.attrs.phone, mPhoneEditText.getEditText());
    }

    @OnClick(R.id.request_a_demo_button)
    public void onRequestADemoClick() {
        final String name = mNameEditText.getText().toString();
        final String email = mEmailEditText.getText().toString();
        final String phone = mPhoneEditText.getText().toString();

        if (validateCredentials(email, name)) {
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

            // The empty string is passed as the third argument, between email and phone. doOnEach
            // runs for every notification, including an error, so the progress state always
            // returns to content, and the subscriber then gets the Boolean.
            addSubscription(
                    houstonProvider.requestADemo(name, email, "", phone)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEach(this::onDemoRequestFinished)
		    .subscribe(this::onDemoRequestResult)
            );
        }

    }

    void onDemoRequestFinished(rx.Notification notification) {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    /**
     * true shows the thank-you alert, and false shows a generic error alert.
     */
    void onDemoRequestResult(Boolean result) {
        if (result) {
            Utils.showAlert(getBaseActivity(), getString(R.string.thank_you), getString(R.string.we_ll_be_in_touch));
        } else {
            Utils.showAlert(getActivity(), getString(R.string.error));
        }
    }

    /**
     * The checks stop at the first failure, so only one field is marked and focused. For example,
     * if the email and name are both blank, only the email gets the empty error. Phone is never
     * checked. Returns true only when all three checks pass.
     */
    private boolean validateCredentials(String email, String name) {
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError(getString(R.string.email_is_empty));
            Utils.requestFocusAndKeyboard(mEmailEditText.getEditText());
        } else if (!Utils.isValidEmail(email)) {
            mEmailEditText.setError(getString(R.string.email_is_invalid));
            Utils.requestFocusAndKeyboard(mEmailEditText.getEditText());
         } else if (TextUtils.isEmpty(name)) {
            mNameEditText.setError(getString(R.string.required));
            Utils.requestFocusAndKeyboard(mNameEditText.getEditText());
        } else {
            return true;
        }

        return false;
    }

    @OnClick(R.id.contact_us_via_email_button)
    public void onContactUsViaEmailClick() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        try {
            // The chooser throws ActivityNotFoundException if nothing can handle the intent, and
            // the user then sees an alert instead of a crash.
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), getString(R.string.there_are_no_email_client_installed));
        }
    }

    @OnClick(R.id.contact_us_via_call_button)
    public void onContactUsViaCallClick() {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call-phone permission
        // is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1-800-555-0100"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Utils.showAlert(getActivity(), getString(R.string.cant_find_app_to_call));
        }
    }

    @Override
    public boolean startInModalMode() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.about_this_app);
    }

    @Override
    public void injectMembers(AppStageComponent component) {
        component.inject(this);
    }
}
