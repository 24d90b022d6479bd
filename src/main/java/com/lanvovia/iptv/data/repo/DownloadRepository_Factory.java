/*
 * Builds DownloadRepository instances for Dagger by taking six dependencies from their providers
 * and passing them to the repository constructor. A caller can hold a factory made by create and
 * call get, or it can call newInstance directly with dependencies it already has. Both paths end
 * at the same constructor call.
 */
package com.lanvovia.iptv.data.repo;

import android.content.Context;

import androidx.work.WorkManager;

import com.lanvovia.iptv.data.db.DownloadDao;
import com.lanvovia.iptv.data.security.CredentialCrypto;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds one Provider for each DownloadRepository constructor parameter, in the same order as that
 * constructor.
 */
public final class DownloadRepository_Factory implements Factory<DownloadRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DownloadDao> daoProvider;

  private final Provider<IptvRepository> repoProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<CredentialCrypto> cryptoProvider;

  private final Provider<WorkManager> workManagerProvider;

  public DownloadRepository_Factory(Provider<Context> contextProvider,
      Provider<DownloadDao> daoProvider, Provider<IptvRepository> repoProvider,
      Provider<SessionRepository> sessionProvider, Provider<CredentialCrypto> cryptoProvider,
      Provider<WorkManager> workManagerProvider) {
    this.contextProvider = contextProvider;
    this.daoProvider = daoProvider;
    this.repoProvider = repoProvider;
    this.sessionProvider = sessionProvider;
    this.cryptoProvider = cryptoProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public DownloadRepository get() {
    return newInstance(contextProvider.get(), daoProvider.get(), repoProvider.get(), sessionProvider.get(), cryptoProvider.get(), workManagerProvider.get());
  }

  public static DownloadRepository_Factory create(Provider<Context> contextProvider,
      Provider<DownloadDao> daoProvider, Provider<IptvRepository> repoProvider,
      Provider<SessionRepository> sessionProvider, Provider<CredentialCrypto> cryptoProvider,
      Provider<WorkManager> workManagerProvider) {
    return new DownloadRepository_Factory(contextProvider, daoProvider, repoProvider, sessionProvider, cryptoProvider, workManagerProvider);
  }

  /**
   * Static so that a caller holding resolved dependencies can build the repository without any
   * providers. The argument order must match the DownloadRepository constructor.
   */
  public static DownloadRepository newInstance(Context context, DownloadDao dao,
      IptvRepository repo, SessionRepository session, CredentialCrypto crypto,
      WorkManager workManager) {
    return new DownloadRepository(context, dao, repo, session, crypto, workManager);
  }
}
