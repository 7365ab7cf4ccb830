package com.brivivel.android.app.providers;

import com.brivivel.android.app.persistance.PersistenceManager;
import com.brivivel.android.app.rest.SecurityRestException;
import com.brivivel.android.app.utils.rx.RxUtils;

import javax.inject.Inject;

import retrofit.RetrofitError;
import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** Hands the stored access token to each request, and stores the one an access code earns. */
public class AccessManager {
    private final PersistenceManager persistenceManager;

    @Inject
    public AccessManager(PersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    public <T> Observable<T> authorizeRequest(Func1<String, Observable<T>> request) {
        // Deferred, so the token is read at each subscription, and a resubscription picks up a
        // newly saved one.
        return Observable.defer(() -> request.call(persistenceManager.getAccessToken()));
    }

    /** The code is tried as the token; the request's success stores it. */
    public <T> Observable<T> authorizeWithAccessCode(Func1<String, Observable<T>> request, String code) {
        // request.call runs right away, not at subscription. The code is saved on each result
        // before subscribers see it, and an error leaves the stored token unchanged.
        return request.call(code).doOnNext(result -> persistenceManager.saveAccessToken(code));
    }

    /** An authorized request on the io scheduler, whose refused token (403) becomes a SecurityRestException. */
    public <T> Observable<T> authorizedCall(Func1<String, Observable<T>> request) {
        // Only a RetrofitError with a response and status 403 is mapped. Failures without a
        // response pass through unchanged. subscribeOn covers the deferred token read too.
        return authorizeRequest(request)
                .compose(RxUtils.mapError(throwable -> throwable instanceof RetrofitError
                        && ((RetrofitError) throwable).getResponse() != null
                        && ((RetrofitError) throwable).getResponse().getStatus() == 403
                        ? new SecurityRestException(throwable.getMessage(), 403) : throwable))
                .subscribeOn(Schedulers.io());
    }
}
