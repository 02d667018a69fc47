package com.prilabex.client.usecase.base;

/**
 * Runs AbstractUsecase instances and can shut down the executor behind them.
 */
public interface IExecutor {
    void execute(AbstractUsecase usecase);

    void shutdownExecutor();
}
