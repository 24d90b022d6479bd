/*
 * Builds DownloadsViewModel instances for dependency injection: get takes a DownloadRepository
 * from the stored provider and passes it to newInstance, which calls the view model's constructor.
 */
package com.lanvovia.iptv.ui.download;

import com.lanvovia.iptv.data.repo.DownloadRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DownloadsViewModel_Factory implements Factory<DownloadsViewModel> {
  private final Provider<DownloadRepository> repoProvider;

  public DownloadsViewModel_Factory(Provider<DownloadRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public DownloadsViewModel get() {
    // The provider is asked again on every call, and newInstance always uses new, so each get
    // returns a separate view model.
    return newInstance(repoProvider.get());
  }

  public static DownloadsViewModel_Factory create(Provider<DownloadRepository> repoProvider) {
    return new DownloadsViewModel_Factory(repoProvider);
  }

  public static DownloadsViewModel newInstance(DownloadRepository repo) {
    return new DownloadsViewModel(repo);
  }
}
