/*
 * Base for use cases whose subclass supplies an RxJava Observable, with results delivered to the
 * caller's observer on the Android main thread. execute keeps the observer it subscribed so a
 * later cancel can dispose it. Calling cancel before any execute does nothing. Each new execute
 * replaces the kept observer.
 */
package com.prilabex.client.usecase.base;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public abstract class RxAbstractUsecase<T> implements IRxAbstractUsecase<T> {

    private DisposableObserver<T> usecaseObserver;

    protected abstract Observable<T> provideObservable();

    protected Scheduler provideSubscribeScheduler() {
        return Schedulers.io();
    }

    @Override
    public void execute(DisposableObserver<T> usecaseObserver) {
        this.usecaseObserver = usecaseObserver;
        provideObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(usecaseObserver);
    }

    @Override
    public void cancel() {
        if (usecaseObserver != null) {
            usecaseObserver.dispose();
        }
    }
}
