/*
 * Supplies a DownloadDao by passing the AppDatabase from the provider to
 * AppModule.INSTANCE.downloadDao.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.db.DownloadDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_DownloadDaoFactory implements Factory<DownloadDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_DownloadDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public DownloadDao get() {
    return downloadDao(dbProvider.get());
  }

  public static AppModule_DownloadDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_DownloadDaoFactory(dbProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static DownloadDao downloadDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.downloadDao(db));
  }
}
