/*
 * Drives the general settings screen. It binds each non-null profile update to the
 * private-messages switch and to the email/password row. Switch changes are sent through the
 * profile provider, which reloads the profile dataset. Other rows open further settings or profile
 * fragments, or log out. The privacy and terms pages are read from bundled assets off the main
 * thread and shown in a modal web view.
 */
package com.brivivel.android.app.fragments.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalActivity;
import com.brivivel.android.app.dagger.components.AppStageComponent;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLogoutFragment;
import com.brivivel.android.app.fragments.profile.AddEmailFragment;
import com.brivivel.android.app.fragments.profile.ChangeEmailFragment;
import com.brivivel.android.app.fragments.profile.ChangePasswordFragment;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

@FragmentWithArgs
public class GeneralSettingsFragment extends BaseLogoutFragment {

    /**
     * Key in profile.settings whose value is parsed as a boolean and sent back inverted, so the
     * switch shows the opposite of the flag. If the key is missing, parseBoolean yields false and
     * the switch is checked.
     */
    public static final String DISABLE_MESSAGING = "disable_messaging";
    public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";

    @BindView(R.id.change_email_passwd) TextView changeEmailPasswd;
    @BindView(R.id.logout) View mLogout;
    @BindView(R.id.private_messages_switch) SwitchCompat privateMessagesSwitch;

    /**
     * Event id taken from the fragment arguments and handed on to the badge editor in
     * onEditProfile.
     */
    @Arg
    String eventId;

    /**
     * The FragmentArgs builder writes eventId into the arguments bundle, so the value is restored
     * when the system recreates the fragment.
     */
    public static GeneralSettingsFragment newInstance(String eventId) {
        return new GeneralSettingsFragmentBuilder(eventId)
                .build();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_general_settings;
    }

    @Override
    @SuppressLint("NewApi")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nulls are dropped before the main-thread hop, so bindProfile always receives a profile
        // it can read settings and social entries from.
        addSubscription(profileDataset
                .getUpdates()
                .filter(profile -> profile != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindProfile));
        privateMessagesSwitch.setOnCheckedChangeListener(this::onPrivateMessagesChecked);
    }

    void bindProfile(Profile profile) {
        // Example: settings holding "true" unchecks the switch; "false" or no entry checks it.
        privateMessagesSwitch.setChecked(!Boolean.parseBoolean(profile.settings.get(DISABLE_MESSAGING)));
        // With no "brivivel" social entry the row offers adding an email; otherwise a precreated
        // profile may only change its password.
        if (TextUtils.isEmpty(profile.social.get("brivivel"))) {
            changeEmailPasswd.setText(R.string.add_email);
            changeEmailPasswd.setOnClickListener(this::onAddEmailClick);
        } else {
            changeEmailPasswd.setText(profile.isPrecreated() ? R.string.change_password : R.string.profile_email_pswd_edit);
            // The lambda captures the profile bound here, so the dialog uses the latest bound
            // profile's email and precreated flag.
            changeEmailPasswd.setOnClickListener(view -> onEditEmailPasswdClick(profile, view));
        }
    }

    void onAddEmailClick(View view) {
        getBaseActivity().switchContent(new AddEmailFragment());
    }

    void onEditEmailPasswdClick(Profile profile, View view) {
        onEditEmailPasswd(profile);
    }

    /**
     * isChecked is the new switch state, so checking the switch sends false for DISABLE_MESSAGING.
     * Because doOnError sits before flatMap, an error from the dataset reload is only logged and
     * the switch keeps its new state.
     */
    void onPrivateMessagesChecked(CompoundButton buttonView, boolean isChecked) {
        // Sends the inverted value, then reloads the profile dataset; a failed send puts the switch
        // back, without sending again, and each failure is logged.
        addSubscription(profileProvider
                .profileSettings(DISABLE_MESSAGING, !isChecked)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> revertPrivateMessages(isChecked))
                .flatMap(this::updateProfile)
                .subscribe(profile -> {
                }, throwable -> Timber.e(throwable, "disable messages error")));
    }

    /**
     * The listener is removed while the state is put back, so this setChecked does not fire
     * onPrivateMessagesChecked and send the reverted value. Example: a failed attempt to check the
     * switch (true) sets it back to false.
     */
    void revertPrivateMessages(boolean isChecked) {
        privateMessagesSwitch.setOnCheckedChangeListener(null);
        privateMessagesSwitch.setChecked(!isChecked);
        privateMessagesSwitch.setOnCheckedChangeListener(this::onPrivateMessagesChecked);
    }

    /**
     * The settings response is ignored; it only sequences the dataset reload after a successful
     * send.
     */
    Observable<Profile> updateProfile(String response) {
        return profileDataset.update();
    }


    @OnClick(R.id.logout) protected void onLogoutClick() {
        performLogout(profileProvider.logout());
    }

    @OnClick(R.id.private_policy) protected void openPrivatePolicy() {
        // Both policy pages are file names resolved against the app's assets by readAsset.
        openAssetResource("privacy_policy.html", getString(R.string.private_policy));
    }

    @OnClick(R.id.terms_of_services) protected void openTermsOfServices() {
        openAssetResource("terms.html", getString(R.string.terms_of_services));
    }



    @OnClick(R.id.edit_profile) protected void onEditProfile() {
        EventBadgeSettingsFragment fragment = EventBadgeSettingsFragment.newInstanceEditProfile(this.eventId);
        getBaseActivity().switchContent(fragment);
    }

    @OnClick(R.id.manage_devices) protected void manageDevices() {
        getBaseActivity().switchContent(new DevicesManageFragment());
    }

    /**
     * A precreated profile gets only the password option, so the list holds one or two entries,
     * with password always added last.
     */
    private void onEditEmailPasswd(Profile profile) {
        final String email = profile.social.get("brivivel");
        final List<String> options = new ArrayList<>(2);
        if (!profile.isPrecreated()) {
            options.add(getString(R.string.change_email));
        }
        options.add(getString(R.string.change_password));

        new AlertDialog.Builder(getActivity())
                .setTitle(email)
                .setItems(options.toArray(new String[options.size()]),
                        (dialog, which) -> onEmailPasswdItemSelected(options, dialog, which))
                .show();
    }

    /**
     * Example: with two options, which 1 opens the password screen and which 0 the email screen.
     * With one option, which 0 opens the password screen.
     */
    void onEmailPasswdItemSelected(List<String> options, DialogInterface dialog, int which) {
        // change passwd is always last
        if (which == (options.size() - 1)) {
            getBaseActivity().switchContent(new ChangePasswordFragment());
        } else {
            getBaseActivity().switchContent(new ChangeEmailFragment());
        }
    }

    @OnClick(R.id.edit_notifications) protected void onEditNotifications() {
        getBaseActivity().switchContent(new NotificationSettingsFragment());
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings);
    }

    /**
     * The asset is read on the computation scheduler and the web view opens on the main thread. A
     * read failure is only logged, so nothing opens.
     */
    private void openAssetResource(String filename, String title) {
        addSubscription(RxUtils
                .async(() -> readAsset(filename), Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(content -> openWebViewFragment(title, content),
                        throwable -> Timber.e(throwable, "Error opening %s", filename)));
    }

    String readAsset(String filename) {
        // try-with-resources closes the asset stream. An IOException is rethrown unchecked so it
        // can leave the lambda and reach the error handler in openAssetResource.
        try (BufferedSource source = Okio.buffer(Okio.source(getActivity().getAssets().open(filename)))) {
            return source.readUtf8();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    void openWebViewFragment(String title, String content) {
        // The page content is passed as a string, not as a file path.
        startActivity(ModalActivity.intent(getBaseActivity(), WebViewFragment.newInstance(title, content, false)));
    }

    @Override
    public boolean startInModalMode() {
        return true;
    }

    @Override
    public void injectMembers(AppStageComponent component) {
        component.inject(this);
    }
}
