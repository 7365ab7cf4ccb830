/*
 * Dagger module supplying the application-wide objects: the context, a lenient JSON mapper, the
 * REST client built on that mapper, and configuration strings read from resources. Scoped
 * providers give one instance per component. The REST client wraps the Retrofit interface in a
 * dynamic proxy, so every call's Observable delivers its results on a shared thread pool.
 */
package com.brivivel.android.app.dagger;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executors;

import com.brivivel.android.app.R;
import com.brivivel.android.app.dagger.annotations.ApiKey;
import com.brivivel.android.app.dagger.annotations.EventId;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;
import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

@Module
public class AppStageModule {
    private final Context context;

    public AppStageModule(Context context) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held for the app's lifetime.
        this.context = context.getApplicationContext();
    }

    @Provides
    Context context() {
        return context;
    }

    @Provides
    @AppStageScope
    ObjectMapper objectMapper() {
        // Unknown JSON fields are ignored instead of failing, so new fields sent by the server
        // don't break parsing.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Retrofit delivers a failed call on the thread it interrupts when the caller unsubscribes; the
     * answers move to threads that no unsubscription interrupts, so an error's body can still be read.
     */
    @Provides
    @AppStageScope
    RestClient restClient(ObjectMapper objectMapper) {
        RestClient restClient = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.api_base_url))
                .setConverter(new JacksonConverter(objectMapper))
                .build()
                .create(RestClient.class);
        Scheduler answers = Schedulers.from(Executors.newCachedThreadPool());
        // Every interface method passes through this handler, and its return value is cast to
        // Observable, so each RestClient method must return one.
        return (RestClient) Proxy.newProxyInstance(RestClient.class.getClassLoader(), new Class<?>[]{RestClient.class},
                (proxy, method, args) -> ((Observable<?>) method.invoke(restClient, args)).observeOn(answers));
    }

    @Provides
    @AppStageScope
    OkHttpClient httpClient() {
        return new OkHttpClient();
    }

    @Provides
    @ApiKey
    String apiKey() {
        return context.getString(R.string.api_key);
    }

    @Provides
    @EventId
    String eventId(AppMetadataHelper appMetadataHelper) {
        return appMetadataHelper.getEventId();
    }
}
