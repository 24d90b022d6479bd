/*
 * Supplies the KeyModule marker to Dagger as a Factory, delegating to KeyModule.provide() and
 * sharing one stateless instance.
 */
package com.lanvovia.iptv.ui.playlist;

import dagger.internal.Factory;

public final class PlaylistsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlaylistsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlaylistsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is not created until create() first touches this holder. JVM class initialization
   * runs once, so every caller gets the same object.
   */
  private static final class InstanceHolder {
    private static final PlaylistsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlaylistsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
