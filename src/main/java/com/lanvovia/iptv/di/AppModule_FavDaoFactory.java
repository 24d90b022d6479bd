/*
 * Supplies a FavoriteDao by passing the AppDatabase from the provider to
 * AppModule.INSTANCE.favDao.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.db.FavoriteDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_FavDaoFactory implements Factory<FavoriteDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_FavDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FavoriteDao get() {
    return favDao(dbProvider.get());
  }

  public static AppModule_FavDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_FavDaoFactory(dbProvider);
  }

  /**
   * checkNotNullFromProvides turns a null return from the module method into a
   * NullPointerException at this point.
   */
  public static FavoriteDao favDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.favDao(db));
  }
}
