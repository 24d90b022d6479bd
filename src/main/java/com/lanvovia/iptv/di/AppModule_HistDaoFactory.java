/*
 * Supplies a HistoryDao by passing the AppDatabase from the provider to
 * AppModule.INSTANCE.histDao.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.db.HistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_HistDaoFactory implements Factory<HistoryDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_HistDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public HistoryDao get() {
    return histDao(dbProvider.get());
  }

  public static AppModule_HistDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_HistDaoFactory(dbProvider);
  }

  /**
   * checkNotNullFromProvides turns a null return from the module method into a
   * NullPointerException at this point.
   */
  public static HistoryDao histDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.histDao(db));
  }
}
