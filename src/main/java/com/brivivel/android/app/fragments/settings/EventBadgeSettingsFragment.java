/*
 * Wraps BadgePanelFragment as a child and acts as its ProgressHost, switching a ProgressLayout
 * between spinner and content. The save button calls the panel's validateBadge and closes the
 * screen on the first value it emits. On error it hides the spinner and reports the error. The
 * screen asks to open in modal mode and sets its own title.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import butterknife.BindView;
import butterknife.OnClick;
import rx.android.schedulers.AndroidSchedulers;

/** The badge editor: hosts the badge panel, shows its progress and saves it. */
public class EventBadgeSettingsFragment extends BaseAppFragment implements BadgePanelFragment.ProgressHost {
    private static final String ARG_EVENT_ID = "event_id";

    @BindView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    /** Its arguments go on to the panel, which may find profile data under BadgePanelFragment.DATA. */
    public static EventBadgeSettingsFragment newInstanceEditProfile(String eventId) {
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventId);
        EventBadgeSettingsFragment fragment = new EventBadgeSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_event_badge_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added only on first creation: after a restore the child fragment manager brings the
        // panel back itself, and adding it again would stack a second panel.
        if (savedInstanceState == null) {
            BadgePanelFragment panel = new BadgePanelFragment();
            // The panel gets this fragment's own arguments Bundle, including the event id under
            // event_id.
            panel.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.badge_panel_container, panel).commit();
        }
    }

    /** Saves when the panel has loaded and holds changes; a successful save closes the editor. */
    @OnClick(R.id.save_button)
    void onSaveClick() {
        BadgePanelFragment panel = (BadgePanelFragment) getChildFragmentManager().findFragmentById(R.id.badge_panel_container);
        // When the badge isn't loaded or nothing has changed, the tap does nothing and no progress
        // is shown.
        if (panel.isBadgeLoaded() && panel.hasUnsavedChanges()) {
            showProgress();
            // The subscription is tied to this fragment's view, so leaving the screen cancels the
            // save's callbacks; on completion the content view comes back.
            addSubscription(panel.validateBadge()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(saved -> closeFragment(), throwable -> {
                        hideProgress();
                        Utils.userError(getActivity(), throwable, getString(R.string.error), "badge saving error");
                    }, this::hideProgress));
        }
    }

    @Override
    public void showProgress() {
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @Override
    public void hideProgress() {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    @Override
    public boolean startInModalMode() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.edit_profile);
    }
}
