/*
 * Creates CredentialCrypto objects from a Context. get reads the context provider on each call and
 * passes the value to newInstance, which calls the constructor.
 */
package com.lanvovia.iptv.data.security;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CredentialCrypto_Factory implements Factory<CredentialCrypto> {
  private final Provider<Context> contextProvider;

  public CredentialCrypto_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CredentialCrypto get() {
    return newInstance(contextProvider.get());
  }

  public static CredentialCrypto_Factory create(Provider<Context> contextProvider) {
    return new CredentialCrypto_Factory(contextProvider);
  }

  public static CredentialCrypto newInstance(Context context) {
    return new CredentialCrypto(context);
  }
}
