package com.prilabex.client.usecase.base;

import io.reactivex.observers.DisposableObserver;

/**
 * execute takes the observer that receives the results; cancel stops the work.
 */
public interface IRxAbstractUsecase<T> {
    void cancel();

    void execute(DisposableObserver<T> usecaseObserver);
}
