/*
 * Builds OutboxRepository from an OutboxDao and an Android Context. The constructor takes the DAO
 * first and the Context second. get() keeps that order when it resolves the two providers and
 * passes them to newInstance, returning a new repository on each call.
 */
package org.evvato.sync.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.OutboxDao;

public final class OutboxRepository_Factory implements Factory<OutboxRepository> {
  private final Provider<OutboxDao> outboxDaoProvider;

  private final Provider<Context> contextProvider;

  public OutboxRepository_Factory(Provider<OutboxDao> outboxDaoProvider,
      Provider<Context> contextProvider) {
    this.outboxDaoProvider = outboxDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public OutboxRepository get() {
    return newInstance(outboxDaoProvider.get(), contextProvider.get());
  }

  public static OutboxRepository_Factory create(Provider<OutboxDao> outboxDaoProvider,
      Provider<Context> contextProvider) {
    return new OutboxRepository_Factory(outboxDaoProvider, contextProvider);
  }

  /**
   * Arguments are forwarded unchanged.
   */
  public static OutboxRepository newInstance(OutboxDao outboxDao, Context context) {
    return new OutboxRepository(outboxDao, context);
  }
}
