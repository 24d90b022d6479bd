/*
 * Creates SessionRepository objects from a Context and a CredentialCrypto. get reads both
 * providers on every call and hands the values to newInstance, the only place in this class that
 * calls the constructor.
 */
package com.lanvovia.iptv.data.repo;

import android.content.Context;

import com.lanvovia.iptv.data.security.CredentialCrypto;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionRepository_Factory implements Factory<SessionRepository> {
  private final Provider<Context> ctxProvider;

  private final Provider<CredentialCrypto> cryptoProvider;

  public SessionRepository_Factory(Provider<Context> ctxProvider,
      Provider<CredentialCrypto> cryptoProvider) {
    this.ctxProvider = ctxProvider;
    this.cryptoProvider = cryptoProvider;
  }

  @Override
  public SessionRepository get() {
    return newInstance(ctxProvider.get(), cryptoProvider.get());
  }

  public static SessionRepository_Factory create(Provider<Context> ctxProvider,
      Provider<CredentialCrypto> cryptoProvider) {
    return new SessionRepository_Factory(ctxProvider, cryptoProvider);
  }

  public static SessionRepository newInstance(Context ctx, CredentialCrypto crypto) {
    return new SessionRepository(ctx, crypto);
  }
}
