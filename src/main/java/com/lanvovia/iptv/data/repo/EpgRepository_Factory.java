/*
 * Creates EpgRepository objects from an IptvRepository, a SessionRepository and an EpgCacheDao,
 * each taken from its own provider. create wraps the providers in a factory whose get builds a new
 * repository on each call. newInstance builds one from instances the caller already holds.
 */
package com.lanvovia.iptv.data.repo;

import com.lanvovia.iptv.data.db.EpgCacheDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EpgRepository_Factory implements Factory<EpgRepository> {
  private final Provider<IptvRepository> upstreamProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<EpgCacheDao> cacheProvider;

  public EpgRepository_Factory(Provider<IptvRepository> upstreamProvider,
      Provider<SessionRepository> sessionProvider, Provider<EpgCacheDao> cacheProvider) {
    this.upstreamProvider = upstreamProvider;
    this.sessionProvider = sessionProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public EpgRepository get() {
    return newInstance(upstreamProvider.get(), sessionProvider.get(), cacheProvider.get());
  }

  public static EpgRepository_Factory create(Provider<IptvRepository> upstreamProvider,
      Provider<SessionRepository> sessionProvider, Provider<EpgCacheDao> cacheProvider) {
    return new EpgRepository_Factory(upstreamProvider, sessionProvider, cacheProvider);
  }

  /**
   * The argument order must match EpgRepository's constructor, which takes the upstream repository
   * first.
   */
  public static EpgRepository newInstance(IptvRepository upstream, SessionRepository session,
      EpgCacheDao cache) {
    return new EpgRepository(upstream, session, cache);
  }
}
