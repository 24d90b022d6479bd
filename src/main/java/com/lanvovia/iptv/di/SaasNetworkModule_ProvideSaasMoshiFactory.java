/*
 * Supplies Moshi from SaasNetworkModule.provideSaasMoshi. That method takes no arguments, so this
 * factory holds no providers.
 */
package com.lanvovia.iptv.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SaasNetworkModule_ProvideSaasMoshiFactory implements Factory<Moshi> {
  @Override
  public Moshi get() {
    return provideSaasMoshi();
  }

  public static SaasNetworkModule_ProvideSaasMoshiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Moshi provideSaasMoshi() {
    return Preconditions.checkNotNullFromProvides(SaasNetworkModule.INSTANCE.provideSaasMoshi());
  }

  /**
   * The holder class defers creating the single shared factory until create is first called. JVM
   * class initialization makes that creation happen once, even under concurrent calls.
   */
  private static final class InstanceHolder {
    private static final SaasNetworkModule_ProvideSaasMoshiFactory INSTANCE = new SaasNetworkModule_ProvideSaasMoshiFactory();
  }
}
