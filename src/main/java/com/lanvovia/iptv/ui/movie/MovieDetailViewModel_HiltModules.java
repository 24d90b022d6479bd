/*
 * Registers MovieDetailViewModel with Hilt's view-model lookup through two Dagger modules keyed by
 * the same class. BindsModule adds the injected instance to the ViewModel map, and KeyModule adds
 * a marker entry to the key set.
 */
package com.lanvovia.iptv.ui.movie;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MovieDetailViewModel_HiltModules {
  private MovieDetailViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(MovieDetailViewModel.class)
    public abstract ViewModel binds(MovieDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(MovieDetailViewModel.class)
    public static boolean provide() {
      // The value is a constant true; only the presence of the key is recorded.
      return true;
    }
  }
}
