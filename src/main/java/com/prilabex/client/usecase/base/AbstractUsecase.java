/*
 * Empty abstract base that adds no state or behaviour beyond implementing IAbstractUsecase.
 */
package com.prilabex.client.usecase.base;

public abstract class AbstractUsecase implements IAbstractUsecase {
}
