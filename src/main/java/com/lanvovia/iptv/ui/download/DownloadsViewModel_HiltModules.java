/*
 * Registers DownloadsViewModel with Hilt's view-model lookup through two Dagger modules keyed by
 * the same class. BindsModule places the injected instance in the ViewModel map, and KeyModule
 * places a marker entry in the key set.
 */
package com.lanvovia.iptv.ui.download;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DownloadsViewModel_HiltModules {
  private DownloadsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(DownloadsViewModel.class)
    public abstract ViewModel binds(DownloadsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(DownloadsViewModel.class)
    public static boolean provide() {
      // Only the key's presence is recorded, so the value is a constant true.
      return true;
    }
  }
}
