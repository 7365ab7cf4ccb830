/*
 * Lets the user edit their badge, and keeps the form, the interest tags and the avatar in step
 * with a set of reactive streams. The stored badge, the tag list and the hub settings are combined
 * once all three arrive, and applyBadgeData then fills the fields, hides fields and builds
 * checkable tag chips. The avatar uses two subjects of image streams. Their latest stream drives a
 * Picasso preview, and avatar clicks open the picker, whose result is downloaded or read,
 * uploaded, and pushed back into those subjects. onCreate must run before onViewCreated, because
 * it builds the cached badge stream and the image subject that the view code subscribes to.
 * validateBadge then takes the first value of the current image stream as the icon before creating
 * or updating the badge.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.AccessCodeActivity;
import com.brivivel.android.app.dagger.components.AppStageComponent;
import com.brivivel.android.app.fragments.ImagePickFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.BadgeAttributes;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.profile.tags.BadgeTag;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SecurityApiException;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.datasets.BadgeReactiveDataset;
import com.brivivel.android.app.providers.datasets.BadgeTagsReactiveDataset;
import com.brivivel.android.app.providers.datasets.HubSettingsReactiveDataset;
import com.brivivel.android.app.providers.datasets.ProfileReactiveDataset;
import com.brivivel.android.app.utils.AppStageInjectable;
import com.brivivel.android.app.utils.Triple;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.widget.FloatLabelEditText;
import com.jakewharton.rxbinding.view.RxView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.Okio;

import org.apmem.tools.layouts.FlowLayout;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;
import timber.log.Timber;

public class BadgePanelFragment extends BaseAppFragment
        implements ImagePickFragment.ImagePickerReceiver,
        AppStageInjectable {

    /**
     * Keys for the only four fields written to saved state; onViewCreated reads them back before
     * any badge data is applied.
     */
    private static final String SAVE_STATE_FIRST_NAME = "BadgePanelFragment.SAVE_STATE_FIRST_NAME";
    private static final String SAVE_STATE_LAST_NAME = "BadgePanelFragment.SAVE_STATE_LAST_NAME";
    private static final String SAVE_STATE_COMPANY = "BadgePanelFragment.SAVE_STATE_COMPANY";
    private static final String SAVE_STATE_POSITION = "BadgePanelFragment.SAVE_STATE_POSITION";

    /**
     * Argument key for the ProfileDataBundle. It is read when the user has no badge yet, both for
     * the icon in resolveIcon and for field prefill in applyBadgeData.
     */
    public static final String DATA = "data";

    /*
     * to prefill badge from profile
     */

    @Inject
    ReactiveDataFacade dataFacade;
    @Inject
    HoustonProvider houstonProvider;
    @Inject
    SocialProvider socialProvider;
    @Inject
    OkHttpClient httpClient;

    @Inject
    BadgeReactiveDataset badgeDataset;
    @Inject
    ProfileReactiveDataset profileDataset;
    @Inject
    BadgeTagsReactiveDataset badgeTagsDataset;
    @Inject
    HubSettingsReactiveDataset hubSettingsDataset;

    @BindView(R.id.badge_avatar_iv)
    ImageView mAvatarImageView;
    @BindView(R.id.edit_avatar_tv)
    View mAddPhotoView;
    @BindView(R.id.badge_first_name_et)
    FloatLabelEditText mFirstNameEditText;
    @BindView(R.id.badge_last_name_et)
    FloatLabelEditText mLastNameEditText;
    @BindView(R.id.badge_position_et)
    FloatLabelEditText mPositionEditText;
    @BindView(R.id.badge_company_et)
    FloatLabelEditText mCompanyEditText;
    @BindView(R.id.badge_email_et)
    FloatLabelEditText mEmailEditText;
    @BindView(R.id.badge_phone_et)
    FloatLabelEditText mPhoneEditText;
    @BindView(R.id.badge_bio_et)
    FloatLabelEditText mBioEditText;
    @BindView(R.id.badge_website_et)
    FloatLabelEditText mWebsiteEditText;
    @BindView(R.id.badge_location_et)
    FloatLabelEditText mLocationEditText;
    @BindView(R.id.interests_tags_flowlayout)
    FlowLayout mInterestsTagsLayout;
    @BindView(R.id.interests_wrapper)
    View mInterestsLayout;
    @BindView(R.id.contact_info_tv)
    TextView mContactInfoTextView;
    @BindView(R.id.bio_symbols_limit_tv)
    TextView bioLimitTextView;

    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_TAG";

    /**
     * Holds the image-url stream that is current for saving. onCreate seeds it from the badge
     * icon, each picked image pushes an upload stream, and a delete pushes a single null;
     * validateBadge switches to the latest stream and takes its first value.
     */
    private BehaviorSubject<Observable<String>> imageObservables;
    /**
     * Streams pushed here only feed the preview, so a picked local or remote uri shows at once.
     * Saving never reads them.
     */
    private BehaviorSubject<Observable<String>> previewImageObservables = BehaviorSubject.create();

    /**
     * Last url the preview subscriber received. It is passed as the icon in getNewOldBadges for
     * change detection, and prefillFromBundle checks it before uploading the bundle icon.
     */
    private String imageUrl;

    // the fragment that starts the picker's activity and receives its result
    private final Fragment imagePickHost = this;

    /**
     * Selected tag id mapped to the time it was selected. Because it is keyed by id, selections
     * survive each rebuild of the chips in updateSelectedTags.
     */
    private Map<String, Date> mSelectedTagsMap = new HashMap<>();
    /**
     * Visible tags from the last update; only selected ids found in this list reach the saved
     * attributes.
     */
    private List<BadgeTag> mAllTags = Collections.emptyList();

    /**
     * Null when the user has no badge yet; saveBadge then creates a badge instead of updating one.
     */
    private Badge mBadge;
    private Observable<Badge> mBadgeObservable;
    /**
     * Set once applyBadgeData has run. hasUnsavedChanges returns false until then.
     */
    private boolean mIsReady;

    /**
     * The parent fragment must implement this. onViewCreated casts getParentFragment() to it, so
     * any other parent throws ClassCastException.
     */
    interface ProgressHost {
        void showProgress();
        void hideProgress();
    }

    public boolean isBadgeLoaded() {
        return mIsReady;
    }

    /**
     * Injected fields must already be set here, since badgeDataset is used below. cache() lets the
     * combineLatest in onViewCreated and the seeded image stream share one badgeDataset.update()
     * call. For the seed, a badge with icon "a.png" emits "a.png"; null or empty icons are
     * filtered out; if the stream completes with nothing left, null is emitted instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker child is added only on first creation. After recreation the fragment manager
        // restores it, and getImagePickFragment finds it by tag.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(new ImagePickFragment(), IMAGE_PICKER_TAG)
                    .commit();
        }
        // proxy badge observable
        mBadgeObservable = badgeDataset.update()
                .cache()
                .observeOn(AndroidSchedulers.mainThread());
        // proxy image observables
        imageObservables = BehaviorSubject.create(mBadgeObservable
                .map(this::resolveIcon)
                .filter(icon -> !TextUtils.isEmpty(icon))
                .defaultIfEmpty(null));
    }

    /**
     * Uses the badge's own icon when a badge exists, otherwise the iconUrl from the DATA argument,
     * or null if that bundle is absent.
     */
    String resolveIcon(Badge badge) {
        String icon;
        if (badge != null) {
            icon = badge.attrs.icon;
        } else {
            ProfileDataBundle profileDataBundle = getArguments().getParcelable(DATA);
            icon = profileDataBundle != null ? profileDataBundle.iconUrl : null;
        }
        return icon;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.nullSafe(() -> saveFirstName(outState));
        Utils.nullSafe(() -> saveLastName(outState));
        Utils.nullSafe(() -> saveCompany(outState));
        Utils.nullSafe(() -> savePosition(outState));

    }

    void saveFirstName(Bundle state) {
        state.putString(SAVE_STATE_FIRST_NAME, mFirstNameEditText.getText().toString());
    }

    void saveLastName(Bundle state) {
        state.putString(SAVE_STATE_LAST_NAME, mLastNameEditText.getText().toString());
    }

    void saveCompany(Bundle state) {
        state.putString(SAVE_STATE_COMPANY, mCompanyEditText.getText().toString());
    }

    void savePosition(Bundle state) {
        state.putString(SAVE_STATE_POSITION, mPositionEditText.getText().toString());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_badge_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Progress is shown before any stream subscribes. applyBadgeData and onBadgeLoadError each
        // hide it.
        final ProgressHost progressHost = (ProgressHost) getParentFragment();
        // show progress
        progressHost.showProgress();

        // The bio field is capped at three lines, and its right padding becomes 23dp.
        mBioEditText.getEditText().setMaxLines(3);
        mBioEditText.getEditText().setPadding(
                mBioEditText.getEditText().getPaddingLeft(),
                mBioEditText.getEditText().getPaddingTop(),
                Utils.dipToPixels(getBaseActivity(), 23),
                mBioEditText.getEditText().getPaddingBottom()
        );
        // The 160-character cap here matches the remaining-count text kept by the watcher below.
        mBioEditText.getEditText().setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(160)
        });

        mBioEditText.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows characters left: empty text gives "160", and 40 typed characters give
                // "120". The length filter keeps the count from going below 0.
                if (TextUtils.isEmpty(s)) {
                    bioLimitTextView.setText("160");
                } else {
                    bioLimitTextView.setText(Integer.toString(160 - s.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // As with the picker, the social panel is added only once, and later restored by the
        // fragment manager. onActivityResult finds it by container id.
        if (savedInstanceState == null) {
            SocialPanelFragment socialPanelFragment = SocialPanelFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.social_panel_container, socialPanelFragment)
                    .commit();
        }

        // restore instance state
        if (savedInstanceState != null) {
            // Restored before the badge streams deliver, since their results are observed on the
            // main thread after this method returns.
            mFirstNameEditText.setText(savedInstanceState.getString(SAVE_STATE_FIRST_NAME));
            mLastNameEditText.setText(savedInstanceState.getString(SAVE_STATE_LAST_NAME));
            mCompanyEditText.setText(savedInstanceState.getString(SAVE_STATE_COMPANY));
            mPositionEditText.setText(savedInstanceState.getString(SAVE_STATE_POSITION));
        }

        // fetch tags, sorted by creation date
        final Observable<List<BadgeTag>> tagsObservable =
                badgeTagsDataset.update()
                        .map((List<BadgeTag> tags) -> {
                            // Sorts the emitted list in place by createdAt through
                            // Utils.compareBy, so the chips and saved tags follow that order.
                            Collections.sort(tags, Utils.compareBy((BadgeTag tag) -> tag.createdAt));
                            return tags;
                        });

        // observe required stuff before show
        addSubscription(Observable.combineLatest(
                mBadgeObservable, tagsObservable, hubSettingsDataset.getUpdates(), Triple::new)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> applyBadgeData(progressHost, data),
                        throwable -> onBadgeLoadError(progressHost, throwable))
        );

        // Merges both image subjects and wraps each inner stream so that an error becomes null.
        // switchOnNext follows whichever stream arrived last, and empty strings become null. For a
        // picked file the preview stream arrives first and shows the local uri at once; the upload
        // stream arrives next and replaces it with the uploaded url, or with null on failure.
        // publish().refCount() lets the avatar-click pairing and the Picasso subscriber share one
        // subscription.
        final Observable<String> previewObservable = Observable.switchOnNext(imageObservables.mergeWith(previewImageObservables)
                        .map(imageObservable -> imageObservable.onErrorReturn(throwable -> null)))
                .map(url -> TextUtils.isEmpty(url) ? null : url)
                .publish()
                .refCount(); // hot obs for preview
        // profile image
        addSubscription(profileDataset.getUpdates()
            // observe avatar clicks
            .switchMap(this::observeAvatarClicks)
            // observe all images at any time
            .withLatestFrom(previewObservable.map(url -> !TextUtils.isEmpty(url)), Pair::create)
            .subscribe(this::requestProfileImage, this::onProfileLoadError)
        );


        // When this subscription is unsubscribed, any Picasso load tagged with this fragment is
        // canceled.
        addSubscription(Subscriptions.create(this::cancelImageLoad));

        addSubscription(previewObservable.subscribe(new Subscriber<String>() {

            // Picasso holds a Target only weakly, so this field keeps the current target alive
            // until its callbacks fire. A new target replaces it for each url.
            Target target;

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            // A null url still goes through Picasso, which then calls onPrepareLoad; there the
            // default icon and the add-photo view are shown.
            @Override
            public void onNext(String imageUrl) {
                // create new target
                target = new Target() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // A loaded image hides the add-photo view. A failed one shows the
                        // bg_settings_icon error drawable and brings that view back.
                        mAvatarImageView.setImageBitmap(bitmap);
                        mAddPhotoView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        mAvatarImageView.setImageDrawable(errorDrawable);
                        mAddPhotoView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // This imageUrl is the onNext parameter, not the field.
                        if (imageUrl == null) {
                            mAvatarImageView.setImageResource(R.drawable.bg_settings_icon);
                            mAddPhotoView.setVisibility(View.VISIBLE);
                        } else {
                            // The placeholder is the avatar's current drawable, so the old image
                            // stays visible until the new one loads.
                            mAvatarImageView.setImageDrawable(placeHolderDrawable);
                            mAddPhotoView.setVisibility(View.GONE);
                        }
                    }
                };
                // save image url
                BadgePanelFragment.this.imageUrl = imageUrl;
                // cancel previous request
                Picasso.with(getActivity())
                        .cancelTag(BadgePanelFragment.this);
                // load image
                Picasso.with(getActivity())
                        .load(imageUrl)
                        .tag(BadgePanelFragment.this)
                        .placeholder(mAvatarImageView.getDrawable())
                        .error(R.drawable.bg_settings_icon)
                        .into(target);
            }
        }));
    }

    /**
     * Runs on every emission of combineLatest, so a later hub-settings or tag update re-applies
     * visibility, fills fields again and rebuilds the chips.
     */
    void applyBadgeData(ProgressHost progressHost, Triple<Badge, List<BadgeTag>, HubSettings> data) {

        // Each hub flag hides one field. For bio, the parent view of the edit text is hidden.
        Utils.hideView(mCompanyEditText,
                data.third.hideProfileCompany);
        Utils.hideView(mPositionEditText,
                data.third.hideProfilePosition);
        Utils.hideView(mPhoneEditText,
                data.third.hideProfilePhone);
        Utils.hideView(mEmailEditText,
                data.third.hideProfileEmail);
        Utils.hideView(mWebsiteEditText,
                data.third.hideProfileWebsite);
        Utils.hideView(mLocationEditText,
                data.third.hideProfileLocation);
        Utils.hideView((View)mBioEditText.getParent(),
                data.third.hideProfileBio);


        // The contact header is hidden only when all five contact fields are hidden. Company and
        // position do not count.
        boolean allContactHidden = data.third.hideProfileEmail
                && data.third.hideProfilePhone
                && data.third.hideProfileWebsite
                && data.third.hideProfileLocation
                && data.third.hideProfileBio;

        Utils.hideView(mContactInfoTextView,
                allContactHidden);


        mBadge = data.first;
        List<BadgeTag> tags = data.second;
        // now we're ready to save data
        mIsReady = true;
        // An existing badge fills the fields and seeds the tag selection from its saved tags and
        // their addedAt times. Without a badge, only the bundle fields are used.
        if (mBadge != null) {
            BadgeAttributes attrs = mBadge.attrs;
            Utils.setValueIfEmpty(attrs.firstName, mFirstNameEditText.getEditText());
            Utils.setValueIfEmpty(attrs.lastName, mLastNameEditText.getEditText());
            Utils.setValueIfEmpty(attrs.company, mCompanyEditText.getEditText());
            Utils.setValueIfEmpty(attrs.position, mPositionEditText.getEditText());
            Utils.setValueIfEmpty(attrs.phone, mPhoneEditText.getEditText());
            Utils.setValueIfEmpty(attrs.email, mEmailEditText.getEditText());
            Utils.setValueIfEmpty(attrs.website, mWebsiteEditText.getEditText());
            Utils.setValueIfEmpty(attrs.address, mLocationEditText.getEditText());
            Utils.setValueIfEmpty(attrs.bio, mBioEditText.getEditText());
            // select saved tags
            if (attrs.tags != null) {
                for (BadgeTag tag : attrs.tags) {
                    mSelectedTagsMap.put(tag.id, tag.addedAt);
                }
            }
        } else {
            // prefill from bundle
            prefillFromBundle(getArguments().getParcelable(DATA));
        }

        // Runs after the selection map is filled, so saved tags come up checked.
        updateSelectedTags(tags);
        // everything is ready, hide progress
        progressHost.hideProgress();
    }

    /**
     * An access error opens the access-code screen and closes this fragment. Any other error shows
     * a dialog, and the fragment closes when that dialog is dismissed.
     */
    void onBadgeLoadError(ProgressHost progressHost, Throwable throwable) {
        // hide progress
        progressHost.hideProgress();

        if (throwable instanceof SecurityApiException) {
            startActivity(AccessCodeActivity.intent(getBaseActivity(), false));
            closeFragment();
        } else {
            Utils.userError(getActivity(),
                    throwable,
                    getString(R.string.can_not_load_badge_now),
                    "badge fetching error",
                    this::onDialogDismissed);
        }
    }

    void onDialogDismissed(DialogInterface dialog) {
        closeFragment();
    }

    /**
     * switchMap replaces this click stream on each profile update, so each click emits the latest
     * profile. The subscription is made on the main thread, which RxView requires.
     */
    Observable<Profile> observeAvatarClicks(Profile profile) {
        return RxView.clicks(mAvatarImageView)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(click -> profile);
    }

    /**
     * pair.second tells whether the preview currently shows an image; withLatestFrom sets it.
     * Clicks made before the preview has emitted anything are dropped by withLatestFrom.
     */
    void requestProfileImage(Pair<Profile, Boolean> pair) {
        getImagePickFragment().requestImage(
                pair.first,
                imagePickHost,
                getActivity(),
                pair.second);
    }

    void onProfileLoadError(Throwable throwable) {
        Utils.userError(
                getActivity(),
                throwable,
                getString(R.string.can_not_fetch_profile),
                "profile loading error"
        );
    }

    void cancelImageLoad() {
        Picasso.with(getActivity())
                .cancelTag(BadgePanelFragment.this);

    }

    /**
     * Fills only the name, position and company fields. The bundle icon is uploaded only while no
     * preview url is held.
     */
    protected void prefillFromBundle(ProfileDataBundle bundle) {
        if (bundle != null) {
            Utils.setValueIfEmpty(bundle.firstName, mFirstNameEditText.getEditText());
            Utils.setValueIfEmpty(bundle.lastName, mLastNameEditText.getEditText());
            Utils.setValueIfEmpty(bundle.position, mPositionEditText.getEditText());
            Utils.setValueIfEmpty(bundle.company, mCompanyEditText.getEditText());
            // save image if have
            if (bundle.iconUrl != null
                    && TextUtils.isEmpty(imageUrl)) {
                showAndUploadImage(Uri.parse(bundle.iconUrl));
            }
        }
    }

    /**
     * The blocking toList finishes synchronously, because the source is an in-memory list. A tag
     * is kept when hidden is null or its status is false.
     */
    private void updateSelectedTags(List<BadgeTag> newTags) {
        // skip hidden tags
        final List<BadgeTag> tags = Observable.from(newTags)
                .filter(tag -> tag.hidden == null || !tag.hidden.status)
                .toList()
                .toBlocking()
                .single();

        mAllTags = tags;

        mInterestsTagsLayout.removeAllViews();

        // The whole interests section is hidden when no visible tags remain.
        if(!tags.isEmpty()) mInterestsLayout.setVisibility(View.VISIBLE);
        else mInterestsLayout.setVisibility(View.GONE);

        final LayoutInflater inflater = LayoutInflater.from(mInterestsTagsLayout.getContext());

        // Each chip is checked if its id is in the selection map, and a click goes through
        // toggleTag.
        for(final BadgeTag tag : tags){

            Date addedAt = mSelectedTagsMap.get(tag.id);
            boolean selected = addedAt != null;

            final CheckedTextView checkedTextView = (CheckedTextView) inflater.inflate(
                    R.layout.widget_profile_interest, mInterestsTagsLayout, false);
            checkedTextView.setText(tag.name);
            checkedTextView.setChecked(selected);

            checkedTextView.setOnClickListener(
                clickedView -> toggleTag(checkedTextView, tag, clickedView)
            );

            mInterestsTagsLayout.addView(checkedTextView);
        }
    }

    /**
     * The chip is toggled before it is read. A newly checked tag gets the current time, and
     * unchecking drops its entry, so re-checking records a new time.
     */
    void toggleTag(CheckedTextView checkedTextView, BadgeTag tag, View view) {
        checkedTextView.toggle();
        if (checkedTextView.isChecked()) {
            // select tag
            mSelectedTagsMap.put(tag.id, new Date());
        } else {
            // remove deselected tag
            mSelectedTagsMap.remove(tag.id);
        }
    }

    /**
     * A uri without a scheme, such as a bare file name, gets an alert instead. The upload stream
     * is cached so the preview and validateBadge share one download and upload. If the upload
     * fails, the save chain receives that error.
     */
    private void showAndUploadImage(Uri uri) {
        if (uri != null && uri.getScheme() != null) {
            // preview without being uploaded yet
            previewImageObservables.onNext(Observable.just(uri.toString()));
            // download/read bytes and emit uploaded url
            imageObservables.onNext(downloadImage(uri)
                    // upload image
                    .flatMap(this::uploadBytes)
                    .map(String::valueOf)
                    .cache()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(this::showImageLoadError)
            );
        } else {
            Utils.showAlert(getActivity(), getString(R.string.social_account_without_image_error));
        }
    }

    /**
     * Called from the flatMap in showAndUploadImage with the bytes from downloadImage. Each
     * emitted value is then passed through String.valueOf.
     */
    Observable<String> uploadBytes(byte[] bytes) {

        return a.a_2.a(bytes, httpClient);
    }

    void showImageLoadError(Throwable t) {
        Utils.showAlert(
                getActivity(),
                getString(R.string.sorry_image_loadin_error));
    }

    /**
     * The picker always sees the result first. It then goes to the social panel, and to super only
     * when no social panel is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getImagePickFragment().onActivityResult(requestCode, resultCode, data);
        final Fragment socialPanelFragment =
                getChildFragmentManager().findFragmentById(R.id.social_panel_container);
        // propagate activity results to social panel
        if (socialPanelFragment != null) {
            socialPanelFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null until the child transaction that adds the picker has executed, since commit is
     * asynchronous.
     */
    private ImagePickFragment getImagePickFragment() {
        return (ImagePickFragment) getChildFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
    }

    /**
     * Schemes starting with "http" cover both http and https and are fetched with OkHttp. Any
     * other scheme, for example content or file, is read through the content resolver. IOException
     * is wrapped unchecked so it reaches subscribers as onError.
     */
    private Observable<byte[]> downloadImage(Uri uri) {
        final Observable<byte[]> observable;

        if (uri.getScheme().startsWith("http")) {
            final Request request = new Request.Builder().url(uri.toString()).build();
            observable = RxUtils.fromOkCall(httpClient.newCall(request))
                    .map(response -> {
                        try {
                            byte[] bytes = response.body().bytes();
                            response.body().close();
                            return bytes;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
        } else {
            // copy local uri into bytes
            observable = RxUtils.async(() -> readUriBytes(uri));
        }
        return observable;
    }

    /**
     * Try-with-resources closes the stream. Any failure, including a missing file, is rethrown
     * unchecked for the async caller.
     */
    byte[] readUriBytes(Uri uri) {
        try (InputStream is = getActivity().getContentResolver().openInputStream(uri)) {
            return Okio.buffer(Okio.source(is)).readByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A first name that is empty or whitespace-only, such as "  ", trims to "" and is rejected. It
     * returns an empty Observable, so callers get completion with no value. Otherwise the save
     * waits for the first value of the current image stream, so a fresh upload must finish before
     * the badge is sent.
     */
    protected Observable<String[]> validateBadge() {
        final Pair<BadgeAttributes, Badge> newOldBadges = getNewOldBadges();
        Observable<String[]> chain;
        if (TextUtils.isEmpty(newOldBadges.first.firstName) ||
                TextUtils.isEmpty(newOldBadges.first.firstName.trim())) {
            mFirstNameEditText.setError(getString(R.string.required));
            Utils.requestFocusAndKeyboard(mFirstNameEditText.getEditText());
            chain = Observable.empty();
        } else {
            chain = Observable.switchOnNext(imageObservables)
                    .first()
                    // save
                    .flatMap(icon -> saveBadge(newOldBadges, icon));
        }
        return chain;
    }

    /**
     * Replaces the icon taken from the preview url with the value resolved by validateBadge. It
     * creates a badge when none exists, and otherwise updates by id and rev.
     */
    Observable<String[]> saveBadge(Pair<BadgeAttributes, Badge> newOldBadges, String icon) {
        // save
        newOldBadges.first.icon = icon;

        final Observable<String[]> ob;
        if (newOldBadges.second == null) {
            // create new badge
            ob = socialProvider.badgeCreate(newOldBadges.first);

        } else {
            // save exist
            ob = socialProvider.badgeSave(
                    newOldBadges.second.id,
                    newOldBadges.second.rev, newOldBadges.first);
        }
        return ob;
    }

    /**
     * When mBadge is null, reading second.attrs throws inside the lambda, and Utils.nullSafe is
     * given true as the fallback. The comparison uses BadgeAttributes.equals on the current form
     * values.
     */
    protected boolean hasUnsavedChanges() {
        final Pair<BadgeAttributes, Badge> newOldBadges = getNewOldBadges();
        return mIsReady && Utils.nullSafe(
                () -> !newOldBadges.first.equals(newOldBadges.second.attrs),
                true
        );
    }

    /**
     * Reads every field fresh. Selected tags follow mAllTags order, and each one's addedAt is
     * copied onto the shared BadgeTag object. Map entries whose id is not in mAllTags are skipped.
     */
    private Pair<BadgeAttributes, Badge> getNewOldBadges() {
        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        String company = mCompanyEditText.getText().toString();
        String position = mPositionEditText.getText().toString();
        String phone = mPhoneEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String website = mWebsiteEditText.getText().toString();
        String location = mLocationEditText.getText().toString();
        String bio = mBioEditText.getText().toString();

        final List<BadgeTag> selectedTags = new ArrayList<>(mSelectedTagsMap.size());
        for (BadgeTag tag : mAllTags) {
            Date addedAt = mSelectedTagsMap.get(tag.id);
            if (addedAt != null) {
                tag.addedAt = addedAt;
                selectedTags.add(tag);
            }
        }

        return Pair.create(
                new BadgeAttributes(
                        firstName, lastName,
                        imageUrl, company, position,
                        phone, email, website, location,
                        bio, selectedTags
                ),
                mBadge);
    }

    @Override
    public void onImageReceived(Uri uri) {
        showAndUploadImage(uri);
    }

    @Override
    public void onImageDelete() {
        // The null reaches the preview, which shows the default icon, and validateBadge, which
        // saves a null icon.
        imageObservables.onNext(Observable.just(null));
    }

    @Override
    public void onImagePickError(Throwable error) {
        // A message containing "cancel" in any case, such as "User Canceled", is only logged. A
        // null message makes the lambda throw, with false as the fallback given to Utils.nullSafe.
        final boolean showError = Utils.nullSafe(
                () -> !error.getMessage().toLowerCase().contains("cancel"),
                false
        );
        if (showError) {
            Utils.userError(getActivity(),
                    error,
                    getString(R.string.sorry_image_processing_error),
                    "Image uploading failed"
            );
        } else {
            Timber.e(error, "failed to receive image from image picker");
        }
    }

    @Override
    public void injectMembers(AppStageComponent injectComponent) {
        injectComponent.inject(this);
    }

}
