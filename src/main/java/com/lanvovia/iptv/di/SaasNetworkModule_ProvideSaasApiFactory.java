/*
 * Supplies SaasApi by passing the Retrofit instance from its provider to
 * SaasNetworkModule.provideSaasApi.
 */
package com.lanvovia.iptv.di;

import com.lanvovia.iptv.data.saas.SaasApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class SaasNetworkModule_ProvideSaasApiFactory implements Factory<SaasApi> {
  private final Provider<Retrofit> retrofitProvider;

  public SaasNetworkModule_ProvideSaasApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SaasApi get() {
    return provideSaasApi(retrofitProvider.get());
  }

  public static SaasNetworkModule_ProvideSaasApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new SaasNetworkModule_ProvideSaasApiFactory(retrofitProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null, so callers never receive a null
   * SaasApi.
   */
  public static SaasApi provideSaasApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(SaasNetworkModule.INSTANCE.provideSaasApi(retrofit));
  }
}
