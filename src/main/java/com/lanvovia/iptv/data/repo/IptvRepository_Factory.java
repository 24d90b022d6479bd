/*
 * Creates IptvRepository objects from a SessionRepository and the AppDatabase. get asks both
 * providers on every call and passes the results to newInstance, which calls the constructor.
 */
package com.lanvovia.iptv.data.repo;

import com.lanvovia.iptv.data.db.AppDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds no cached repository, so each get returns a new object.
 */
public final class IptvRepository_Factory implements Factory<IptvRepository> {
  private final Provider<SessionRepository> sessionProvider;

  private final Provider<AppDatabase> dbProvider;

  public IptvRepository_Factory(Provider<SessionRepository> sessionProvider,
      Provider<AppDatabase> dbProvider) {
    this.sessionProvider = sessionProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public IptvRepository get() {
    return newInstance(sessionProvider.get(), dbProvider.get());
  }

  public static IptvRepository_Factory create(Provider<SessionRepository> sessionProvider,
      Provider<AppDatabase> dbProvider) {
    return new IptvRepository_Factory(sessionProvider, dbProvider);
  }

  /**
   * Usable without providers when both dependencies are already resolved.
   */
  public static IptvRepository newInstance(SessionRepository session, AppDatabase db) {
    return new IptvRepository(session, db);
  }
}
