/*
 * Builds MovieDetailViewModel instances for injection. Five providers are stored by the
 * constructor or by create: a SavedStateHandle, the IPTV repository, the download repository, the
 * favorite DAO and the session repository. get resolves each one and forwards the results to
 * newInstance, which calls the constructor with the same argument order.
 */
package com.lanvovia.iptv.ui.movie;

import androidx.lifecycle.SavedStateHandle;

import com.lanvovia.iptv.data.db.FavoriteDao;
import com.lanvovia.iptv.data.repo.DownloadRepository;
import com.lanvovia.iptv.data.repo.IptvRepository;
import com.lanvovia.iptv.data.repo.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MovieDetailViewModel_Factory implements Factory<MovieDetailViewModel> {
  /**
   * The SavedStateHandle is resolved again on every get along with the other providers, so each
   * view model receives the handle the provider yields at the moment it is created.
   */
  private final Provider<SavedStateHandle> stateProvider;

  private final Provider<IptvRepository> repoProvider;

  private final Provider<DownloadRepository> downloadsProvider;

  private final Provider<FavoriteDao> favoritesProvider;

  private final Provider<SessionRepository> sessionProvider;

  public MovieDetailViewModel_Factory(Provider<SavedStateHandle> stateProvider,
      Provider<IptvRepository> repoProvider, Provider<DownloadRepository> downloadsProvider,
      Provider<FavoriteDao> favoritesProvider, Provider<SessionRepository> sessionProvider) {
    this.stateProvider = stateProvider;
    this.repoProvider = repoProvider;
    this.downloadsProvider = downloadsProvider;
    this.favoritesProvider = favoritesProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public MovieDetailViewModel get() {
    // Resolves providers left to right. If any get throws, construction never happens. Otherwise a
    // new MovieDetailViewModel is returned on each call.
    return newInstance(stateProvider.get(), repoProvider.get(), downloadsProvider.get(), favoritesProvider.get(), sessionProvider.get());
  }

  public static MovieDetailViewModel_Factory create(Provider<SavedStateHandle> stateProvider,
      Provider<IptvRepository> repoProvider, Provider<DownloadRepository> downloadsProvider,
      Provider<FavoriteDao> favoritesProvider, Provider<SessionRepository> sessionProvider) {
    return new MovieDetailViewModel_Factory(stateProvider, repoProvider, downloadsProvider, favoritesProvider, sessionProvider);
  }

  /**
   * Static, so callers that hold the dependencies can build the view model directly. Its parameter
   * order mirrors the MovieDetailViewModel constructor.
   */
  public static MovieDetailViewModel newInstance(SavedStateHandle state, IptvRepository repo,
      DownloadRepository downloads, FavoriteDao favorites, SessionRepository session) {
    return new MovieDetailViewModel(state, repo, downloads, favorites, session);
  }
}
