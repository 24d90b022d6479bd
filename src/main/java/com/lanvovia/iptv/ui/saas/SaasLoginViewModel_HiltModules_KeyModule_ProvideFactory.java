/*
 * Wraps SaasLoginViewModel_HiltModules.KeyModule.provide() as a Dagger Factory of Boolean.
 * create() hands out one shared instance.
 */
package com.lanvovia.iptv.ui.saas;

import dagger.internal.Factory;

public final class SaasLoginViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive true returned by provide() into a Boolean.
    return provide();
  }

  public static SaasLoginViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SaasLoginViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Built once, on the first create() call that loads the holder class.
     */
    private static final SaasLoginViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SaasLoginViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
