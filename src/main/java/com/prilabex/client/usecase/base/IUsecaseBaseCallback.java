package com.prilabex.client.usecase.base;

/**
 * Receives a use case failure as an Exception.
 */
public interface IUsecaseBaseCallback {
    void onError(Exception exception);
}
