/*
 * Builds FavoritesViewModel instances for injection from two providers, one for a FavoriteDao and
 * one for a SessionRepository. The constructor or the static create stores them in final fields,
 * and get resolves both and passes them to newInstance.
 */
package com.lanvovia.iptv.ui.favorites;

import com.lanvovia.iptv.data.db.FavoriteDao;
import com.lanvovia.iptv.data.repo.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FavoritesViewModel_Factory implements Factory<FavoritesViewModel> {
  private final Provider<FavoriteDao> favoritesProvider;

  private final Provider<SessionRepository> sessionProvider;

  public FavoritesViewModel_Factory(Provider<FavoriteDao> favoritesProvider,
      Provider<SessionRepository> sessionProvider) {
    this.favoritesProvider = favoritesProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public FavoritesViewModel get() {
    // Resolves the providers in constructor order, favorites then session. Their types differ, so
    // swapping the two would fail to compile rather than mix them up silently. Each call builds a
    // new view model.
    return newInstance(favoritesProvider.get(), sessionProvider.get());
  }

  public static FavoritesViewModel_Factory create(Provider<FavoriteDao> favoritesProvider,
      Provider<SessionRepository> sessionProvider) {
    return new FavoritesViewModel_Factory(favoritesProvider, sessionProvider);
  }

  public static FavoritesViewModel newInstance(FavoriteDao favorites, SessionRepository session) {
    return new FavoritesViewModel(favorites, session);
  }
}
