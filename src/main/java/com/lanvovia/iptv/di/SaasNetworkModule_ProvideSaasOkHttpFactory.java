/*
 * Supplies an OkHttpClient from SaasNetworkModule.provideSaasOkHttp. That method takes no
 * arguments, so this factory holds no providers.
 */
package com.lanvovia.iptv.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class SaasNetworkModule_ProvideSaasOkHttpFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return provideSaasOkHttp();
  }

  public static SaasNetworkModule_ProvideSaasOkHttpFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideSaasOkHttp() {
    return Preconditions.checkNotNullFromProvides(SaasNetworkModule.INSTANCE.provideSaasOkHttp());
  }

  /**
   * Lazily creates the one stateless factory instance that every create call returns.
   */
  private static final class InstanceHolder {
    private static final SaasNetworkModule_ProvideSaasOkHttpFactory INSTANCE = new SaasNetworkModule_ProvideSaasOkHttpFactory();
  }
}
