package com.prilabex.client.usecase.base;

import io.reactivex.observers.DisposableObserver;

/**
 * For streams that emit one value: completion is ignored, so subclasses implement onNext and
 * onError.
 */
public abstract class SingleObserver<T> extends DisposableObserver<T> {
    @Override
    public void onComplete() {}
}
