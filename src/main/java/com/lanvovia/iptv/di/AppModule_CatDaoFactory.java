/*
 * Supplies a CategoryCacheDao by passing the AppDatabase from the provider to
 * AppModule.INSTANCE.catDao.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.db.CategoryCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_CatDaoFactory implements Factory<CategoryCacheDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_CatDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CategoryCacheDao get() {
    return catDao(dbProvider.get());
  }

  public static AppModule_CatDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_CatDaoFactory(dbProvider);
  }

  /**
   * A null return from the module method becomes a NullPointerException here, so callers never
   * receive a null dao.
   */
  public static CategoryCacheDao catDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.catDao(db));
  }
}
