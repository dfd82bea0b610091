/*
 * Builds ContactRepository from an Android Context, a ContactDao, a HiddenContactDao and the
 * SyncApi. The providers stay unresolved until get(), which fetches all four in constructor order
 * and returns a new repository on each call.
 */
package org.evvato.sync.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.ContactDao;
import org.evvato.sync.data.local.dao.HiddenContactDao;
import org.evvato.sync.network.api.SyncApi;

public final class ContactRepository_Factory implements Factory<ContactRepository> {
  /**
   * Which Context arrives here is decided by the binding behind this provider, not by this class.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<ContactDao> daoProvider;

  private final Provider<HiddenContactDao> hiddenDaoProvider;

  private final Provider<SyncApi> syncApiProvider;

  public ContactRepository_Factory(Provider<Context> appContextProvider,
      Provider<ContactDao> daoProvider, Provider<HiddenContactDao> hiddenDaoProvider,
      Provider<SyncApi> syncApiProvider) {
    this.appContextProvider = appContextProvider;
    this.daoProvider = daoProvider;
    this.hiddenDaoProvider = hiddenDaoProvider;
    this.syncApiProvider = syncApiProvider;
  }

  @Override
  public ContactRepository get() {
    // Java evaluates the arguments left to right, so the Context and DAO providers run before the
    // SyncApi one. An exception from any provider stops construction and reaches the caller.
    return newInstance(appContextProvider.get(), daoProvider.get(), hiddenDaoProvider.get(), syncApiProvider.get());
  }

  public static ContactRepository_Factory create(Provider<Context> appContextProvider,
      Provider<ContactDao> daoProvider, Provider<HiddenContactDao> hiddenDaoProvider,
      Provider<SyncApi> syncApiProvider) {
    return new ContactRepository_Factory(appContextProvider, daoProvider, hiddenDaoProvider, syncApiProvider);
  }

  public static ContactRepository newInstance(Context appContext, ContactDao dao,
      HiddenContactDao hiddenDao, SyncApi syncApi) {
    return new ContactRepository(appContext, dao, hiddenDao, syncApi);
  }
}
