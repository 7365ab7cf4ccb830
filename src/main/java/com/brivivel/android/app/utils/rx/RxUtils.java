package com.brivivel.android.app.utils.rx;

import okhttp3.Call;
import okhttp3.Response;
import rx.Observable;
import rx.Scheduler;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class RxUtils {
    /**
     * For filter(): drops null items.
     */
    public static final Func1<Object, Boolean> notNull = value -> value != null;

    private RxUtils() {
    }

    /** Replaces each error with the one the mapper makes of it. */
    public static <T> Observable.Transformer<T, T> mapError(Func1<Throwable, Throwable> mapper) {
        // Items and completion pass unchanged; only the error is swapped.
        return observable -> observable.onErrorResumeNext(throwable -> Observable.error(mapper.call(throwable)));
    }

    /** The function's result, computed on the scheduler for each subscriber. */
    public static <T> Observable<T> async(Func0<T> function, Scheduler scheduler) {
        // fromCallable waits until subscription, so each subscriber runs the function again.
        return Observable.fromCallable(function::call).subscribeOn(scheduler);
    }

    public static <T> Observable<T> async(Func0<T> function) {
        return async(function, Schedulers.io());
    }

    /** Runs the call on the io scheduler and emits its response. */
    public static Observable<Response> fromOkCall(Call call) {
        return async(() -> {
            try {
                return call.execute();
            } catch (java.io.IOException e) {
                // IOException is checked, so it is wrapped and reaches subscribers as the cause.
                // The subscriber owns the Response and must close its body.
                throw new RuntimeException(e);
            }
        });
    }
}
