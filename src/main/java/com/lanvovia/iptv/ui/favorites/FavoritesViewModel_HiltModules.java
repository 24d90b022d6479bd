/*
 * Registers FavoritesViewModel with Hilt's view-model lookup through two Dagger modules keyed by
 * the same class. BindsModule puts the injected instance into the ViewModel map, and KeyModule
 * adds the class to the key set.
 */
package com.lanvovia.iptv.ui.favorites;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FavoritesViewModel_HiltModules {
  private FavoritesViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(FavoritesViewModel.class)
    public abstract ViewModel binds(FavoritesViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(FavoritesViewModel.class)
    public static boolean provide() {
      // The value is a constant true; the entry only records which key is present.
      return true;
    }
  }
}
