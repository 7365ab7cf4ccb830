/*
 * Reads a code from the text field, sends it through HoustonProvider, and closes when a token is
 * emitted. A SecurityApiException marks the field invalid, and any other error goes to the generic
 * user error report. Only one request subscription is kept: each submit replaces it and onDestroy
 * drops it. The launching intent decides whether back pops normally or ends the task.
 */
package com.brivivel.android.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.SecurityApiException;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/** Asks for the app's access code; a code the backend accepts becomes the stored token. */
public class AccessCodeActivity extends BaseActivity {
    private static final String EXTRA_CANCELABLE = "cancelable";

    @BindView(R.id.access_code_et)
    EditText mCodeEditText;

    @Inject
    HoustonProvider houstonProvider;

    /**
     * Starts as an empty subscription, so unsubscribe can be called before any submit without a
     * null check.
     */
    private Subscription subscription = Subscriptions.empty();

    /** Without cancelable, back leaves the app instead of returning to a screen that needs access. */
    public static Intent intent(Context context, boolean cancelable) {
        return new Intent(context, AccessCodeActivity.class).putExtra(EXTRA_CANCELABLE, cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrivivelApplication.component(this).inject(this);
        setContentView(R.layout.activity_access_code);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.access_code_submit)
    void onSubmitClick() {
        // The code is trimmed, so a code of only spaces counts as empty and never reaches the
        // provider.
        String code = mCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            mCodeEditText.setError(getString(R.string.required));
            return;
        }
        // Drops a request still running from an earlier tap, so its late answer can't finish the
        // screen or set an error after a resubmit.
        subscription.unsubscribe();
        subscription = houstonProvider.updateAppAccessCode(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> finish(), this::onCodeError);
    }

    void onCodeError(Throwable throwable) {
        if (throwable instanceof SecurityApiException) {
            mCodeEditText.setError(getString(R.string.invalid_access_code));
        } else {
            Utils.userError(this, throwable, getString(R.string.error), "access code check failed");
        }
    }

    @Override
    public void onBackPressed() {
        // Defaults to true, so an intent built without the extra behaves as cancelable.
        if (getIntent().getBooleanExtra(EXTRA_CANCELABLE, true)) {
            super.onBackPressed();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onDestroy() {
        subscription.unsubscribe();
        super.onDestroy();
    }
}
