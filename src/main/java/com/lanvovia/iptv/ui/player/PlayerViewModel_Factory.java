/*
 * Builds PlayerViewModel instances for injection from eight providers: a Context, a
 * SavedStateHandle, the IPTV, download, session and settings repositories, and the history and
 * favorite DAOs. The constructor and the static create store the providers in final fields. get
 * resolves each provider and passes the eight values to newInstance, which calls the
 * PlayerViewModel constructor. The order is identical across the constructor, create, get and
 * newInstance, and several parameters could not simply be reordered without the signatures
 * changing too.
 */
package com.lanvovia.iptv.ui.player;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.lanvovia.iptv.data.db.FavoriteDao;
import com.lanvovia.iptv.data.db.HistoryDao;
import com.lanvovia.iptv.data.repo.DownloadRepository;
import com.lanvovia.iptv.data.repo.IptvRepository;
import com.lanvovia.iptv.data.repo.SessionRepository;
import com.lanvovia.iptv.data.repo.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  private final Provider<Context> appContextProvider;

  /**
   * Resolved on every get like the other providers, so each new view model receives the handle the
   * provider supplies at that moment.
   */
  private final Provider<SavedStateHandle> stateProvider;

  private final Provider<IptvRepository> repoProvider;

  private final Provider<DownloadRepository> downloadsProvider;

  private final Provider<HistoryDao> historyProvider;

  private final Provider<FavoriteDao> favoritesProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public PlayerViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SavedStateHandle> stateProvider, Provider<IptvRepository> repoProvider,
      Provider<DownloadRepository> downloadsProvider, Provider<HistoryDao> historyProvider,
      Provider<FavoriteDao> favoritesProvider, Provider<SessionRepository> sessionProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.appContextProvider = appContextProvider;
    this.stateProvider = stateProvider;
    this.repoProvider = repoProvider;
    this.downloadsProvider = downloadsProvider;
    this.historyProvider = historyProvider;
    this.favoritesProvider = favoritesProvider;
    this.sessionProvider = sessionProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Resolves all eight providers in order before constructing anything. A throwing provider
    // stops creation with no view model built. Each successful call returns a new PlayerViewModel.
    return newInstance(appContextProvider.get(), stateProvider.get(), repoProvider.get(), downloadsProvider.get(), historyProvider.get(), favoritesProvider.get(), sessionProvider.get(), settingsProvider.get());
  }

  public static PlayerViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SavedStateHandle> stateProvider, Provider<IptvRepository> repoProvider,
      Provider<DownloadRepository> downloadsProvider, Provider<HistoryDao> historyProvider,
      Provider<FavoriteDao> favoritesProvider, Provider<SessionRepository> sessionProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new PlayerViewModel_Factory(appContextProvider, stateProvider, repoProvider, downloadsProvider, historyProvider, favoritesProvider, sessionProvider, settingsProvider);
  }

  /**
   * Static entry point that builds the view model from dependencies already in hand, skipping the
   * providers. Its arguments must stay in the PlayerViewModel constructor's order.
   */
  public static PlayerViewModel newInstance(Context appContext, SavedStateHandle state,
      IptvRepository repo, DownloadRepository downloads, HistoryDao history, FavoriteDao favorites,
      SessionRepository session, SettingsRepository settings) {
    return new PlayerViewModel(appContext, state, repo, downloads, history, favorites, session, settings);
  }
}
