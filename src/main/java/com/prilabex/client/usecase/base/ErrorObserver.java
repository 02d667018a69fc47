package com.prilabex.client.usecase.base;

import io.reactivex.observers.DisposableObserver;

/**
 * Values and completion are ignored; subclasses implement only onError.
 */
public abstract class ErrorObserver extends DisposableObserver {

    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(Object result) {
    }
}
