/*
 * Supplies Retrofit by passing a Moshi and an OkHttpClient, each from its own provider, to
 * SaasNetworkModule.provideSaasRetrofit.
 */
package com.lanvovia.iptv.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Neither dependency is stored; both are read from the providers each time get runs.
 */
public final class SaasNetworkModule_ProvideSaasRetrofitFactory implements Factory<Retrofit> {
  private final Provider<Moshi> moshiProvider;

  private final Provider<OkHttpClient> okProvider;

  public SaasNetworkModule_ProvideSaasRetrofitFactory(Provider<Moshi> moshiProvider,
      Provider<OkHttpClient> okProvider) {
    this.moshiProvider = moshiProvider;
    this.okProvider = okProvider;
  }

  @Override
  public Retrofit get() {
    return provideSaasRetrofit(moshiProvider.get(), okProvider.get());
  }

  public static SaasNetworkModule_ProvideSaasRetrofitFactory create(Provider<Moshi> moshiProvider,
      Provider<OkHttpClient> okProvider) {
    return new SaasNetworkModule_ProvideSaasRetrofitFactory(moshiProvider, okProvider);
  }

  /**
   * A null result from the module method becomes a NullPointerException here, rather than a null
   * Retrofit handed to callers.
   */
  public static Retrofit provideSaasRetrofit(Moshi moshi, OkHttpClient ok) {
    return Preconditions.checkNotNullFromProvides(SaasNetworkModule.INSTANCE.provideSaasRetrofit(moshi, ok));
  }
}
