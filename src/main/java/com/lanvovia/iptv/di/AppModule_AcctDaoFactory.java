/*
 * Supplies an AccountDao by asking AppModule's single INSTANCE for it, passing the AppDatabase
 * obtained from the provider.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AccountDao;
import com.lanvovia.iptv.data.db.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_AcctDaoFactory implements Factory<AccountDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_AcctDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AccountDao get() {
    return acctDao(dbProvider.get());
  }

  public static AppModule_AcctDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_AcctDaoFactory(dbProvider);
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException if the module method returns null, so a
   * null dao fails here rather than at its first use.
   */
  public static AccountDao acctDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.acctDao(db));
  }
}
