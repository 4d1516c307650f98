/*
 * Supplies DAppRepository instances built on a DAppDao. get() takes the DAO from its provider on
 * each call, and newInstance() constructs a new repository around it. The factory does no caching
 * of its own.
 */
package org.callavia.phoneos.dapp;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.callavia.phoneos.db.dao.DAppDao;

public final class DAppRepository_Factory implements Factory<DAppRepository> {
  private final Provider<DAppDao> daoProvider;

  private DAppRepository_Factory(Provider<DAppDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public DAppRepository get() {
    return newInstance(daoProvider.get());
  }

  public static DAppRepository_Factory create(Provider<DAppDao> daoProvider) {
    return new DAppRepository_Factory(daoProvider);
  }

  public static DAppRepository newInstance(DAppDao dao) {
    return new DAppRepository(dao);
  }
}
