/*
 * Hooks SaasLoginViewModel into Hilt's class-keyed ViewModel map through a binding module and a
 * key-set module.
 */
package com.lanvovia.iptv.ui.saas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SaasLoginViewModel_HiltModules {
  private SaasLoginViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(SaasLoginViewModel.class)
    public abstract ViewModel binds(SaasLoginViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(SaasLoginViewModel.class)
    public static boolean provide() {
      // A placeholder value. Only the key's presence matters.
      return true;
    }
  }
}
