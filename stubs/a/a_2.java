// Stand-in for the image host's uploader (a closed service): it posts the bytes with the given
// OkHttpClient to the backend stand-in on this machine (stubs/standin/BackendServer) and emits the
// URL that answers.
package a;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

public class a_2 {
    public static final String UPLOAD_URL = "http://127.0.0.1:8089/upload";

    public static Observable<String> a(byte[] bytes, OkHttpClient client) {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder()
                    .url(UPLOAD_URL)
                    .post(RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("upload failed: " + response.code());
                }
                return response.body().string();
            }
        }).subscribeOn(Schedulers.io());
    }
}
