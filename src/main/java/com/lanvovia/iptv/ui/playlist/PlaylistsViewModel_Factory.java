/*
 * Builds PlaylistsViewModel instances for Dagger from seven providers held in fields. The
 * constructor and create() only store the providers. Nothing is resolved until get() runs. get()
 * pulls one value from each provider and passes them to newInstance(), the single place that calls
 * the view model's constructor. Arguments are matched by position throughout, so these parameter
 * lists must stay in the same order as the PlaylistsViewModel constructor.
 */
package com.lanvovia.iptv.ui.playlist;

import android.content.Context;

import com.lanvovia.iptv.data.db.AccountDao;
import com.lanvovia.iptv.data.db.AppDatabase;
import com.lanvovia.iptv.data.repo.DownloadRepository;
import com.lanvovia.iptv.data.repo.IptvRepository;
import com.lanvovia.iptv.data.repo.SessionRepository;
import com.lanvovia.iptv.data.security.CredentialCrypto;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaylistsViewModel_Factory implements Factory<PlaylistsViewModel> {
  /**
   * Each field holds a provider, not a value, so dependencies are fetched on every get() call
   * instead of being captured at construction.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<AccountDao> accountDaoProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<IptvRepository> repoProvider;

  private final Provider<CredentialCrypto> cryptoProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<DownloadRepository> downloadsProvider;

  public PlaylistsViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AccountDao> accountDaoProvider, Provider<SessionRepository> sessionProvider,
      Provider<IptvRepository> repoProvider, Provider<CredentialCrypto> cryptoProvider,
      Provider<AppDatabase> dbProvider, Provider<DownloadRepository> downloadsProvider) {
    this.appContextProvider = appContextProvider;
    this.accountDaoProvider = accountDaoProvider;
    this.sessionProvider = sessionProvider;
    this.repoProvider = repoProvider;
    this.cryptoProvider = cryptoProvider;
    this.dbProvider = dbProvider;
    this.downloadsProvider = downloadsProvider;
  }

  @Override
  public PlaylistsViewModel get() {
    // Calls every provider again on each invocation, so two get() calls yield two distinct view
    // models. Whether their dependencies are shared depends on how each binding is scoped.
    return newInstance(appContextProvider.get(), accountDaoProvider.get(), sessionProvider.get(), repoProvider.get(), cryptoProvider.get(), dbProvider.get(), downloadsProvider.get());
  }

  public static PlaylistsViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AccountDao> accountDaoProvider, Provider<SessionRepository> sessionProvider,
      Provider<IptvRepository> repoProvider, Provider<CredentialCrypto> cryptoProvider,
      Provider<AppDatabase> dbProvider, Provider<DownloadRepository> downloadsProvider) {
    // Only wraps the providers. No provider is called until get().
    return new PlaylistsViewModel_Factory(appContextProvider, accountDaoProvider, sessionProvider, repoProvider, cryptoProvider, dbProvider, downloadsProvider);
  }

  /**
   * Static, so a caller that already holds all seven dependencies can build the view model without
   * going through any providers.
   */
  public static PlaylistsViewModel newInstance(Context appContext, AccountDao accountDao,
      SessionRepository session, IptvRepository repo, CredentialCrypto crypto, AppDatabase db,
      DownloadRepository downloads) {
    return new PlaylistsViewModel(appContext, accountDao, session, repo, crypto, db, downloads);
  }
}
