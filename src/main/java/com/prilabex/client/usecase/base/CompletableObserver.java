package com.prilabex.client.usecase.base;

import io.reactivex.observers.DisposableObserver;

/**
 * Emitted values are ignored; subclasses handle only completion and errors.
 */
public abstract class CompletableObserver extends DisposableObserver {
    @Override
    public void onNext(Object result) {}
}
