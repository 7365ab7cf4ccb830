/*
 * Declares the backend's JSON-RPC calls for Retrofit, which builds their implementation. Every
 * method POSTs its RpcRequest as the body to /rpc, with the API key and the access token as
 * headers, and its return type tells Retrofit how to convert the answer. Because all of them share
 * one URL, the method name inside the request body, not the Java method, decides which backend
 * call runs.
 */
package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.profile.tags.BadgeTag;
import com.brivivel.android.app.model.requestademo.HubSettings;
import com.brivivel.android.app.rpc.RpcRequest;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;
import rx.Observable;

/** The backend's JSON-RPC endpoint; each method names the answer it expects. */
public interface RestClient {
    /**
     * Header names used for every method's apiKey and token params.
     */
    String API_KEY = "X-Api-Key";
    String ACCESS_TOKEN = "X-Access-Token";

    /**
     * This is the only call with query params: event and snapshot go in the URL beside the JSON
     * body.
     */
    @POST("/rpc")
    Observable<AppStageConfig> latestSnapshot(@Body RpcRequest request, @Header(API_KEY) String apiKey,
                                              @Query("event") String eventId, @Query("snapshot") String snapshot,
                                              @Header(ACCESS_TOKEN) String token);

    /**
     * Answers Retrofit's raw Response, so the body is left unconverted for the caller to read.
     */
    @POST("/rpc")
    Observable<Response> requestADemo(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    @POST("/rpc")
    Observable<Map<String, EventCardResponse>> eventCards(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    @POST("/rpc")
    Observable<Profile> profile(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    /**
     * Answers a bare string; ProfileProvider uses it for both settings and logout.
     */
    @POST("/rpc")
    Observable<String> call(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    @POST("/rpc")
    Observable<Badge> badge(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    /**
     * The String[] holds the badge's id and revision, for both create and save.
     */
    @POST("/rpc")
    Observable<String[]> badgeRevision(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    @POST("/rpc")
    Observable<List<BadgeTag>> badgeTags(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);

    @POST("/rpc")
    Observable<HubSettings> hubSettings(@Body RpcRequest request, @Header(API_KEY) String apiKey, @Header(ACCESS_TOKEN) String token);
}
