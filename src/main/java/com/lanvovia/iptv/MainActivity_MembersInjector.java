/*
 * Fills MainActivity's session, accountDao and downloadDao fields from three providers.
 * injectMembers takes one value from each provider and passes it to a static setter. Those setters
 * write the fields directly, so the fields must be accessible within this package.
 */
package com.lanvovia.iptv;

import com.lanvovia.iptv.data.db.AccountDao;
import com.lanvovia.iptv.data.db.DownloadDao;
import com.lanvovia.iptv.data.repo.SessionRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are read only when injectMembers runs, never at construction, so creating this
   * injector builds no dependencies.
   */
  private final Provider<SessionRepository> sessionProvider;

  private final Provider<AccountDao> accountDaoProvider;

  private final Provider<DownloadDao> downloadDaoProvider;

  public MainActivity_MembersInjector(Provider<SessionRepository> sessionProvider,
      Provider<AccountDao> accountDaoProvider, Provider<DownloadDao> downloadDaoProvider) {
    this.sessionProvider = sessionProvider;
    this.accountDaoProvider = accountDaoProvider;
    this.downloadDaoProvider = downloadDaoProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<SessionRepository> sessionProvider,
      Provider<AccountDao> accountDaoProvider, Provider<DownloadDao> downloadDaoProvider) {
    return new MainActivity_MembersInjector(sessionProvider, accountDaoProvider, downloadDaoProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are set in a fixed order: session, then account DAO, then download DAO. If a provider
    // throws, the fields after it stay unset.
    injectSession(instance, sessionProvider.get());
    injectAccountDao(instance, accountDaoProvider.get());
    injectDownloadDao(instance, downloadDaoProvider.get());
  }

  public static void injectSession(MainActivity instance, SessionRepository session) {
    instance.session = session;
  }

  public static void injectAccountDao(MainActivity instance, AccountDao accountDao) {
    instance.accountDao = accountDao;
  }

  public static void injectDownloadDao(MainActivity instance, DownloadDao downloadDao) {
    instance.downloadDao = downloadDao;
  }
}
