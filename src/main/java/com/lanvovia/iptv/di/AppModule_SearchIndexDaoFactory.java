/*
 * Supplies a SearchIndexDao by passing the AppDatabase from the provider to
 * AppModule.INSTANCE.searchIndexDao.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.db.SearchIndexDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_SearchIndexDaoFactory implements Factory<SearchIndexDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_SearchIndexDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SearchIndexDao get() {
    return searchIndexDao(dbProvider.get());
  }

  public static AppModule_SearchIndexDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_SearchIndexDaoFactory(dbProvider);
  }

  /**
   * A null return from the module method becomes a NullPointerException here, so callers never
   * receive a null dao.
   */
  public static SearchIndexDao searchIndexDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.searchIndexDao(db));
  }
}
