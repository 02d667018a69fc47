package com.prilabex.client.usecase.base;

/**
 * Contract for a use case that is started and stopped without an observer.
 */
public interface IAbstractUsecase {
    void execute();

    void cancel();
}
