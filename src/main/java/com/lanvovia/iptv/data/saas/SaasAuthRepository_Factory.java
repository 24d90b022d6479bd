/*
 * Creates SaasAuthRepository objects from a SaasApi and a Moshi instance. get reads both providers
 * on every call and passes the values through newInstance. The repository therefore receives
 * whichever Moshi the provider returns at that moment.
 */
package com.lanvovia.iptv.data.saas;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SaasAuthRepository_Factory implements Factory<SaasAuthRepository> {
  private final Provider<SaasApi> apiProvider;

  private final Provider<Moshi> moshiProvider;

  public SaasAuthRepository_Factory(Provider<SaasApi> apiProvider,
      Provider<Moshi> moshiProvider) {
    this.apiProvider = apiProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public SaasAuthRepository get() {
    return newInstance(apiProvider.get(), moshiProvider.get());
  }

  public static SaasAuthRepository_Factory create(Provider<SaasApi> apiProvider,
      Provider<Moshi> moshiProvider) {
    return new SaasAuthRepository_Factory(apiProvider, moshiProvider);
  }

  public static SaasAuthRepository newInstance(SaasApi api, Moshi moshi) {
    return new SaasAuthRepository(api, moshi);
  }
}
