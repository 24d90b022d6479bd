/*
 * Builds SeriesDetailViewModel instances for Dagger from five providers, including one for the
 * SavedStateHandle. The constructor and create() only store the providers. get() resolves them and
 * hands the values to newInstance(), which calls the view model's constructor in the same
 * positional order.
 */
package com.lanvovia.iptv.ui.series;

import androidx.lifecycle.SavedStateHandle;

import com.lanvovia.iptv.data.db.FavoriteDao;
import com.lanvovia.iptv.data.repo.DownloadRepository;
import com.lanvovia.iptv.data.repo.IptvRepository;
import com.lanvovia.iptv.data.repo.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SeriesDetailViewModel_Factory implements Factory<SeriesDetailViewModel> {
  /**
   * Resolved inside get() like every other provider, never cached here, so each new view model
   * receives whatever handle the provider yields at that moment.
   */
  private final Provider<SavedStateHandle> stateProvider;

  private final Provider<IptvRepository> repoProvider;

  private final Provider<DownloadRepository> downloadsProvider;

  private final Provider<FavoriteDao> favoritesProvider;

  private final Provider<SessionRepository> sessionProvider;

  public SeriesDetailViewModel_Factory(Provider<SavedStateHandle> stateProvider,
      Provider<IptvRepository> repoProvider, Provider<DownloadRepository> downloadsProvider,
      Provider<FavoriteDao> favoritesProvider, Provider<SessionRepository> sessionProvider) {
    this.stateProvider = stateProvider;
    this.repoProvider = repoProvider;
    this.downloadsProvider = downloadsProvider;
    this.favoritesProvider = favoritesProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public SeriesDetailViewModel get() {
    // Each call produces a new view model from freshly resolved dependencies.
    return newInstance(stateProvider.get(), repoProvider.get(), downloadsProvider.get(), favoritesProvider.get(), sessionProvider.get());
  }

  public static SeriesDetailViewModel_Factory create(Provider<SavedStateHandle> stateProvider,
      Provider<IptvRepository> repoProvider, Provider<DownloadRepository> downloadsProvider,
      Provider<FavoriteDao> favoritesProvider, Provider<SessionRepository> sessionProvider) {
    // Stores the providers. Nothing is resolved yet.
    return new SeriesDetailViewModel_Factory(stateProvider, repoProvider, downloadsProvider, favoritesProvider, sessionProvider);
  }

  /**
   * Static entry point for building the view model from dependencies already at hand. The argument
   * order mirrors the constructor.
   */
  public static SeriesDetailViewModel newInstance(SavedStateHandle state, IptvRepository repo,
      DownloadRepository downloads, FavoriteDao favorites, SessionRepository session) {
    return new SeriesDetailViewModel(state, repo, downloads, favorites, session);
  }
}
