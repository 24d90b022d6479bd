/*
 * Builds HomeViewModel instances for injection from seven providers: a Context, the IPTV, EPG and
 * session repositories, and the favorite, search-index and download DAOs. The constructor and the
 * static create only store these providers. get resolves every one of them and hands the results
 * to newInstance, which calls the HomeViewModel constructor. All four signatures list the
 * dependencies in the same order.
 */
package com.lanvovia.iptv.ui.home;

import android.content.Context;

import com.lanvovia.iptv.data.db.DownloadDao;
import com.lanvovia.iptv.data.db.FavoriteDao;
import com.lanvovia.iptv.data.db.SearchIndexDao;
import com.lanvovia.iptv.data.repo.EpgRepository;
import com.lanvovia.iptv.data.repo.IptvRepository;
import com.lanvovia.iptv.data.repo.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<IptvRepository> repoProvider;

  private final Provider<EpgRepository> epgRepoProvider;

  private final Provider<SessionRepository> sessionProvider;

  private final Provider<FavoriteDao> favoritesProvider;

  private final Provider<SearchIndexDao> searchIndexDaoProvider;

  private final Provider<DownloadDao> downloadDaoProvider;

  public HomeViewModel_Factory(Provider<Context> appContextProvider,
      Provider<IptvRepository> repoProvider, Provider<EpgRepository> epgRepoProvider,
      Provider<SessionRepository> sessionProvider, Provider<FavoriteDao> favoritesProvider,
      Provider<SearchIndexDao> searchIndexDaoProvider, Provider<DownloadDao> downloadDaoProvider) {
    this.appContextProvider = appContextProvider;
    this.repoProvider = repoProvider;
    this.epgRepoProvider = epgRepoProvider;
    this.sessionProvider = sessionProvider;
    this.favoritesProvider = favoritesProvider;
    this.searchIndexDaoProvider = searchIndexDaoProvider;
    this.downloadDaoProvider = downloadDaoProvider;
  }

  @Override
  public HomeViewModel get() {
    // Resolves all seven providers from left to right on each call before any construction. If one
    // provider throws, no view model is built. Otherwise each call yields a new HomeViewModel.
    return newInstance(appContextProvider.get(), repoProvider.get(), epgRepoProvider.get(), sessionProvider.get(), favoritesProvider.get(), searchIndexDaoProvider.get(), downloadDaoProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<IptvRepository> repoProvider, Provider<EpgRepository> epgRepoProvider,
      Provider<SessionRepository> sessionProvider, Provider<FavoriteDao> favoritesProvider,
      Provider<SearchIndexDao> searchIndexDaoProvider, Provider<DownloadDao> downloadDaoProvider) {
    return new HomeViewModel_Factory(appContextProvider, repoProvider, epgRepoProvider, sessionProvider, favoritesProvider, searchIndexDaoProvider, downloadDaoProvider);
  }

  /**
   * Being static, it lets a caller that already holds the dependencies build the view model
   * without providers. Its parameters must keep the HomeViewModel constructor's order.
   */
  public static HomeViewModel newInstance(Context appContext, IptvRepository repo,
      EpgRepository epgRepo, SessionRepository session, FavoriteDao favorites,
      SearchIndexDao searchIndexDao, DownloadDao downloadDao) {
    return new HomeViewModel(appContext, repo, epgRepo, session, favorites, searchIndexDao, downloadDao);
  }
}
