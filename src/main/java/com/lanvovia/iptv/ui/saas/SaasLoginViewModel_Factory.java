/*
 * Builds SaasLoginViewModel instances for Dagger from six providers. Construction and create()
 * only store the providers. get() resolves each one and forwards the values to newInstance(), the
 * only call site of the view model's constructor. Parameters are matched by position, so any
 * reordering of that constructor must be mirrored in every list here.
 */
package com.lanvovia.iptv.ui.saas;

import android.content.Context;

import com.lanvovia.iptv.data.db.AccountDao;
import com.lanvovia.iptv.data.repo.IptvRepository;
import com.lanvovia.iptv.data.repo.SessionRepository;
import com.lanvovia.iptv.data.saas.SaasAuthRepository;
import com.lanvovia.iptv.data.security.CredentialCrypto;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SaasLoginViewModel_Factory implements Factory<SaasLoginViewModel> {
  /**
   * Holding providers instead of values postpones resolving each dependency until a view model is
   * actually requested.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SaasAuthRepository> saasProvider;

  private final Provider<IptvRepository> iptvRepoProvider;

  private final Provider<AccountDao> accountDaoProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<CredentialCrypto> cryptoProvider;

  public SaasLoginViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SaasAuthRepository> saasProvider, Provider<IptvRepository> iptvRepoProvider,
      Provider<AccountDao> accountDaoProvider, Provider<SessionRepository> sessionProvider,
      Provider<CredentialCrypto> cryptoProvider) {
    this.appContextProvider = appContextProvider;
    this.saasProvider = saasProvider;
    this.iptvRepoProvider = iptvRepoProvider;
    this.accountDaoProvider = accountDaoProvider;
    this.sessionProvider = sessionProvider;
    this.cryptoProvider = cryptoProvider;
  }

  @Override
  public SaasLoginViewModel get() {
    // Each call resolves all six providers and returns a new view model. Whether the dependencies
    // themselves are reused is decided by their binding scopes.
    return newInstance(appContextProvider.get(), saasProvider.get(), iptvRepoProvider.get(), accountDaoProvider.get(), sessionProvider.get(), cryptoProvider.get());
  }

  public static SaasLoginViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SaasAuthRepository> saasProvider, Provider<IptvRepository> iptvRepoProvider,
      Provider<AccountDao> accountDaoProvider, Provider<SessionRepository> sessionProvider,
      Provider<CredentialCrypto> cryptoProvider) {
    // Stores the providers without calling them.
    return new SaasLoginViewModel_Factory(appContextProvider, saasProvider, iptvRepoProvider, accountDaoProvider, sessionProvider, cryptoProvider);
  }

  /**
   * Lets callers that already have the dependencies create the view model directly, in constructor
   * order.
   */
  public static SaasLoginViewModel newInstance(Context appContext, SaasAuthRepository saas,
      IptvRepository iptvRepo, AccountDao accountDao, SessionRepository session,
      CredentialCrypto crypto) {
    return new SaasLoginViewModel(appContext, saas, iptvRepo, accountDao, session, crypto);
  }
}
