/*
 * Supplies an EpgCacheDao by passing the AppDatabase from the provider to
 * AppModule.INSTANCE.epgCacheDao.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.db.EpgCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_EpgCacheDaoFactory implements Factory<EpgCacheDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_EpgCacheDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public EpgCacheDao get() {
    return epgCacheDao(dbProvider.get());
  }

  public static AppModule_EpgCacheDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_EpgCacheDaoFactory(dbProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static EpgCacheDao epgCacheDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.epgCacheDao(db));
  }
}
