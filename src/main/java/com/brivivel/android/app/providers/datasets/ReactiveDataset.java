package com.brivivel.android.app.providers.datasets;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import timber.log.Timber;

/** Data loaded from the backend, kept for every subscriber and replaced by each update. */
public abstract class ReactiveDataset<T> {
    private final BehaviorSubject<T> updates = BehaviorSubject.create();
    /**
     * Set once under the lock and never reset, so only the first getUpdates starts a load.
     */
    private boolean requested;

    protected abstract Observable<T> load();

    /** Loads afresh; the result also reaches getUpdates' subscribers. */
    public Observable<T> update() {
        return load().doOnNext(updates::onNext);
    }

    /** The latest data and each later one; the first subscriber starts the load. */
    public synchronized Observable<T> getUpdates() {
        if (!requested) {
            requested = true;
            // doOnNext has already pushed the result into updates. Errors are only logged, so
            // subscribers see no error and wait for the next update().
            update().subscribe(data -> {
            }, throwable -> Timber.e(throwable, "%s load failed", getClass().getSimpleName()));
        }
        return updates.asObservable();
    }
}
