/*
 * Registers PlaylistsViewModel with Hilt's ViewModel lookup through two Dagger modules, both keyed
 * by the view model's class.
 */
package com.lanvovia.iptv.ui.playlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PlaylistsViewModel_HiltModules {
  private PlaylistsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(PlaylistsViewModel.class)
    public abstract ViewModel binds(PlaylistsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(PlaylistsViewModel.class)
    public static boolean provide() {
      // The value is only a marker. What counts is that the class key is in the key set.
      return true;
    }
  }
}
