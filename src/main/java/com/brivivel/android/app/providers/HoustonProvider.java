/*
 * Supplies the app-stage configuration as one shared, replayed stream. The stream starts from the
 * saved config, which is taken from persistence or, for single or event-less apps, from the
 * bundled config.json. A network load follows, then further loads triggered through the requests
 * subject, which update() throttles to one every SYNC_DURATION_SECONDS unless forced. Every
 * network response is validated, has the provider's settings attached, and is stored encrypted
 * along with its snapshot and settings. A 304 falls back to the saved copy. The same access-token
 * and 403 error mapping also serves demo requests, event cards and access-code authorization.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brivivel.android.app.dagger.AppStageScope;
import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.dagger.annotations.EventId;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rest.SecurityRestException;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;
import retrofit.client.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import timber.log.Timber;
import okio.BufferedSource;
import okio.Okio;

import javax.inject.Inject;

/** Provides acces to event and studio apps configuration
 * Current version reloads latest config at most every SYNC_DURATION_SECONDS
 * if there is a subscriber, and gives that subscriber some config version right away (from the cache or from disk)
 * */
@SuppressWarnings(
        {
                "unused"
        }
)
@AppStageScope
public class HoustonProvider {

    private static final String TAG = "App config provider";

    @Inject PersistenceManager persistenceManager;
    @Inject AppMetadataHelper appMetadataHelper;

    @Inject Context context;
    @Inject ObjectMapper objectMapper;
    @Inject RestClient restClient;
    @Inject AccessManager accessManager;
    @Inject @ApiKey String apiKey;
    @Inject @EventId String eventId;

    // JSON of the settings field, built once and reused. loadFromNetwork compares it with the
    // stored settings to decide whether an incremental snapshot can be asked for.
    private volatile String inMemorySettings;

    @Inject
    public HoustonProvider() {
    }

    // Example: with a load started at time t, update(false) at t+29s sends no request, while a
    // call at t+30s does and moves the timer.
    private static final long SYNC_DURATION_SECONDS = 30L;
    /** value in nanoseconds */
    private volatile long configLastUpdateTime;
    // Created once, inside the synchronized getApplicationConfig, so every caller shares the same
    // replayed stream.
    private Observable<AppStageConfig> mConfigObservable;
    /** config snapshot requests */
    private final PublishSubject<Void> requests = PublishSubject.create();
    // Receives errors only from request-driven reloads. The first loadLatest in
    // createAppObservable swallows its error, so that error never shows up here.
    private final PublishSubject<Throwable> errors = PublishSubject.create();
    // Sent as the parameter of every snapshot fetch and stored alongside each cached response.
    private final AppStageConfig.Settings settings = new AppStageConfig.Settings(new AppStageConfig.Scope());

    /**
     * Provides access to event configuration
     *
     * Current implementation lazily loads latest configuration first, and subscribes to changes later
     *
     * Every subscriber to config updates will receive the same version of config,
     * until a new one is loaded
     */
    public synchronized Observable<AppStageConfig> getApplicationConfig() {
        // On the first call nothing is subscribed to requests yet, so this forced update only
        // resets the timer. The first network load comes from the direct loadLatest in
        // createAppObservable.
        if (mConfigObservable == null) {
            mConfigObservable = createAppObservable();
            update(true);
        } else {
            update(false);
        }
        return mConfigObservable;
    }

    /**
     * Creates a shared & replayed config observable.
     * Emissions happen when: 1. old config is loaded from disk
     * 2. config updated from network (could return same data)
     * 3. config requested outside of SYNC_DURATION_SECONDS interval
     *
     * Observable will load latest data from disk, and then update from network.
     */
    private Observable<AppStageConfig> createAppObservable() {
        // concat subscribes to the merge only after the saved-config step completes, which delays
        // network loads until disk has been read. With no saved config the null is filtered out,
        // so nothing is emitted first. Once the last subscriber leaves, refCount disconnects, and
        // a later subscriber runs the chain again from the disk step.
        return
                Observable
                        .concat(
                                getSavedConfigObservable().filter(RxUtils.notNull),
                                Observable
                                        .merge(
                                                loadLatest().onErrorResumeNext(Observable.empty()),
                                                requests.flatMap(this::reloadLatestWithErrors)
                                        )
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .replay(1) // share all updates / trigger all updates on subscription
                        .refCount();
    }

    // Unlike the first load, a failure here is published on errors and replaced by whatever
    // getSavedConfig returns.
    Observable<AppStageConfig> reloadLatestWithErrors(Void v) {
        return loadLatest()
                .doOnError(errors::onNext)
                .onErrorResumeNext(this::fallbackToSavedConfig);
    }

    Observable<AppStageConfig> fallbackToSavedConfig(Throwable throwable) {
        return Observable.just(getSavedConfig());
    }


    // Starts from the saved color, then rereads it each time persistence signals a color change.
    // concatMap keeps the rereads in signal order.
    public Observable<Integer> getApplicationColor() {
        return Observable
                .concat(
                        getSavedApplicationColor(),
                        persistenceManager
                                .getApplicationColorUpdates()
                                .observeOn(Schedulers.io())
                                .concatMap(this::reloadSavedColor)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .replay(1) // first reload, then return new ones / replay
                .refCount();
    }

    Observable<Integer> reloadSavedColor(Void v) {
        return getSavedApplicationColor();
    }

    // defer delays the read until subscription and runs it on the computation scheduler rather
    // than on the caller's thread.
    public Observable<Integer> getSavedApplicationColor() {
        return Observable
                .defer(this::subscribeToSavedColor)
                .subscribeOn(Schedulers.computation())
                ;
    }

    Observable<Integer> subscribeToSavedColor(){
        Timber.d("subscribe to saved color");
        return Observable.just(persistenceManager.getApplicationColor());
    }

    // Deferred like the color read, so each subscription reads persistence again on the
    // computation scheduler.
    public Observable<AppStageConfig> getSavedConfigObservable() {
        return Observable
                .defer(this::subscribeToSavedConfig)
                .subscribeOn(Schedulers.computation());
    }

    Observable<AppStageConfig> subscribeToSavedConfig() {
        Timber.d("subscribing to saved config");
        return Observable.just(getSavedConfig());
    }

    // A one-off network load. Through appStageConfig the result is stored, but it is not pushed
    // into the shared stream from getApplicationConfig.
    public Observable<AppStageConfig> pullAndCache() {
        Timber.d("pull and cache");
        return loadLatest();
    }

    // Only a RetrofitError carrying an HTTP 304 response counts as not modified. Other errors, and
    // a RetrofitError with no response, do not.
    private static boolean checkNotModified(Throwable throwable) {
        if (throwable instanceof RetrofitError) {
            RetrofitError error = (RetrofitError) throwable;
            return null != error.getResponse() && error.getResponse().getStatus() == 304;
        }
        return false;
    }

    // Order of sources: the stored config, decrypted if needed; else, for a single app or one with
    // no eventId, the bundled config.json, which is then persisted along with its color; else
    // null. Any exception is logged rather than thrown.
    private AppStageConfig getSavedConfig() {
        Log.d(TAG, "reading saved config");
        AppStageConfig config = null;
        try {
            String encryptConfig = persistenceManager.getAppConfig();
            if (!TextUtils.isEmpty(encryptConfig)) {
                String decrypted = encryptConfig;
                if (Utils.isEncrypted(encryptConfig)) {
                    decrypted = Utils.decrypt(encryptConfig);
                }
                config = objectMapper.readValue(decrypted, AppStageConfig.class);
                config.postParseValidate();
            } else if (eventId == null || appMetadataHelper.isSingle()) {
                String configJson = Okio.buffer(Okio.source(context.getAssets().open("config.json"))).readUtf8();
                String enrcyptedConfig = configJson;
                if (Utils.isEncrypted(configJson)) {
                    Timber.tag(TAG).d("asset config is encrypted");
                    configJson = Utils.decrypt(configJson);
                } else {
                    Timber.tag(TAG).d("asset config is decrypted");
                    // The stored copy is always the encrypted form. An encrypted asset is kept as
                    // is and decrypted only for parsing, while a plain asset is encrypted before
                    // saving.
                    enrcyptedConfig = Utils.encrypt(enrcyptedConfig);
                }
                config = objectMapper.readValue(configJson, AppStageConfig.class);
                config.postParseValidate();
                // The settings saved here come from the asset config, whereas cacheConfigResponse
                // saves the provider's own settings.
                String encryptedSettings = Utils.encrypt(objectMapper.writeValueAsString(config.settings));
                persistenceManager.saveApplicationConfig(enrcyptedConfig, config.snapshot, encryptedSettings);
                if (config.data.getType() == ConfigDetails.AppStageType.application) {
                    AppConfigDetails applicationConfig = ((AppConfigDetails) config.data);
                    int color = Utils.getColor(context, applicationConfig.appearance.color);
                    // A color of -1 is not saved.
                    if (color != -1) {
                        persistenceManager.saveApplicationColor(color);
                    }
                }
            } else {
                config = null;
            }
        } catch (Exception e) {
            Timber.e(e, "can not read saved config");
        }
        return config;
    }

    /**
     * Fetches latest config from network, and reports it.
     */
    private Observable<AppStageConfig> loadLatest() {
        return Observable.defer(this::loadFromNetwork).subscribeOn(Schedulers.io());
    }

    // Asks for an incremental snapshot from the stored version; for example, a stored version of
    // 12 gives "12". If the stored settings, once decrypted, differ from the current settings
    // JSON, it asks for "0" instead. With no stored settings the comparison always fails. Only
    // JSON mapping errors are caught here.
    Observable<AppStageConfig> loadFromNetwork() {
        Log.d(TAG, "loading from network");
        String snapshotRequest = persistenceManager.getCurrentApplicationVersion() + "";
        try {
            String configSettings = persistenceManager.getAppConfigSettings();
            String decryptedConfigSettings = TextUtils.isEmpty(configSettings) ? "" : Utils.decrypt(configSettings);
            if (inMemorySettings == null )
                inMemorySettings = objectMapper.writeValueAsString(settings);
            if(!inMemorySettings.equals(decryptedConfigSettings)) snapshotRequest = "0";
        } catch (JsonProcessingException e) {
            Timber.d("Can't map settings");
        }
        return appStageConfig(snapshotRequest)
                .doOnNext(config -> Log.d(TAG, "loaded from network"));
    }

    // Synchronized with getApplicationConfig, so the timer check and reset cannot interleave
    // between threads. Forced calls reset the timer too.
    private synchronized void update(boolean force) {
        long nanos = System.nanoTime();
        if (force || TimeUnit.NANOSECONDS.toSeconds(nanos - configLastUpdateTime) >= SYNC_DURATION_SECONDS) {
            configLastUpdateTime = nanos;
            requests.onNext(null);
        }
    }

    // Emits true at once, then false when the config stream delivers its next item or ends, with
    // materialize turning an error into a notification. The result therefore never fails. If the
    // shared stream already holds a replayed config, false may arrive before the forced reload
    // finishes. cache() lets several subscribers share one run.
    public Observable<Boolean> refresh() {
        Observable<Boolean> result = Observable.concat(Observable.just(true),
                getApplicationConfig()
                        .take(1)
                        .first()
                        .materialize()
                        .map(notification -> false)
        )
                .cache()
                .observeOn(AndroidSchedulers.mainThread());
        // Runs when refresh is called, before anyone subscribes to the result.
        update(true);
        return result;
    }

    // True only for an HTTP 200 response. Any error, including a mapped access error, is logged
    // and turned into false.
    public Observable<Boolean> requestADemo(String name, String email, String company, String phone) {
        return accessManager
                .authorizeRequest(token -> sendDemoRequest(name, email, company, phone, token))
                .compose(mapAccessError())
                .map(response -> response.getStatus() == 200)
                .onErrorReturn(throwable -> {
                    Timber.e(throwable, "request a demo failed");
                    return false;
                });
    }

    // The RPC parameters are positional, in this order after the method name.
    Observable<Response> sendDemoRequest(String name, String email, String company, String phone, String token) {
        return restClient.requestADemo(
                new RpcRequest(
                        "hub.requestDemo",
                        name,
                        email,
                        company,
                        phone
                ),
                apiKey,
                token
        );
    }

    // Exposes the subject read-only, so callers cannot push errors into it.
    public Observable<Throwable> errors() {
        return errors.asObservable();
    }

    private Observable<AppStageConfig> appStageConfig(String snapshot) {
        return accessManager.authorizeRequest(token -> fetchAppStageConfig(snapshot, token));
    }

    Observable<AppStageConfig> fetchAppStageConfig(String snapshot, String accessToken) {
        return appStageConfig(snapshot, accessToken);
    }

    // The event id is left out for single apps. Access errors are mapped before caching. The
    // response is stored on the io scheduler, and a 304 is answered with the saved config while
    // other errors pass on.
    private Observable<AppStageConfig> appStageConfig(String snapshot, String accessToken) {
        return restClient.latestSnapshot(
                new RpcRequest(
                        "hub.snapshot.fetch",
                        settings
                ),
                apiKey,
                appMetadataHelper.isSingle() ? null : eventId,
                snapshot,
                accessToken
        )
                .compose(mapAccessError())
                .observeOn(Schedulers.io())
                .doOnNext(this::cacheConfigResponse)
                .onErrorResumeNext(this::handleConfigError);
    }

    // The response's settings are replaced with the provider's before it is saved, so the next
    // loadFromNetwork finds matching settings and can ask for an incremental snapshot. The local
    // settings string shadows the field. Exceptions other than JSON mapping, such as from
    // postParseValidate, leave doOnNext and fail the stream.
    void cacheConfigResponse(AppStageConfig config) {
        config.postParseValidate();
        try {
            if (config.data.getType() == ConfigDetails.AppStageType.application) {
                AppConfigDetails applicationConfig = ((AppConfigDetails) config.data);
                int color = Utils.getColor(context, applicationConfig.appearance.color);
                if (color != -1) {
                    persistenceManager.saveApplicationColor(color);
                }
            }
            config.settings = settings;
            String json = objectMapper.writeValueAsString(config);
            String settings = objectMapper.writeValueAsString(config.settings);
            String encryptConfig = Utils.encrypt(json);
            String encrptSettings = Utils.encrypt(settings);
            Timber.tag(TAG).d("response config encrypted");
            persistenceManager.saveApplicationConfig(encryptConfig, config.snapshot, encrptSettings);
        } catch (JsonProcessingException e) {
            Log.d(TAG, "can not save config");
        }
    }

    Observable<AppStageConfig> handleConfigError(Throwable throwable) {
        return checkNotModified(throwable) ?
                Observable.just(getSavedConfig())
                : Observable.error(throwable)
                ;
    }

    // The whole version map is sent as the single RPC parameter.
    Observable<Map<String, EventCardResponse>> requestEventCards(Map<String, Integer> map, String token) {
        return restClient.eventCards(
                new RpcRequest("hub.snapshot.eventCard", map),
                apiKey, token);
    }

    public Observable<Map<String, EventCardResponse>> eventCards(Map<String, Integer> eventVersions) {
        return accessManager.authorizeRequest(token -> requestEventCards(eventVersions, token))
                .compose(mapAccessError())
                ;
    }


    // A RetrofitError is replaced by its cause, so subscribers see the underlying exception rather
    // than the wrapper.
    public Observable<String> updateAppAccessCode(String code) {
        return
                accessManager.authorizeWithAccessCode(this::fetchConfigSnapshot, code)
                .compose(RxUtils.mapError(
                        throwable -> throwable instanceof RetrofitError ? throwable.getCause() : throwable))
        ;
    }

    // Snapshot "0" asks for the full config, which is then stored by appStageConfig. The stream
    // emits the token that worked, not the config.
    Observable<String> fetchConfigSnapshot(final String accessToken) {
        return appStageConfig("0", accessToken)
                .map(config -> accessToken);
    }


    // A 403 whose body contains "Invalid Access Code" becomes a SecurityRestException carrying the
    // body and status. Reading the body consumes it, and every other error passes through
    // unchanged.
    private static <T> Observable.Transformer<T, T> mapAccessError() {
        return RxUtils.mapError(
                throwable -> {
                    Throwable result = throwable;
                    try {
                        if (throwable instanceof RetrofitError) {
                            Response response = ((RetrofitError) throwable).getResponse();
                            if (response.getStatus() == 403) {
                                BufferedSource source = Okio.buffer(Okio.source(response.getBody().in()));
                                String body = source.readUtf8();
                                source.close();
                                if (body.contains("Invalid Access Code")) {
                                    result = new SecurityRestException(body, response.getStatus());
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // the original error is kept when the response can't be read
                    }
                    return result;
                }
        );
    }

}
