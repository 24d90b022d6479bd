/*
 * Adds DownloadWorker's assisted factory to a map of worker factories keyed by the worker's fully
 * qualified class name. The key string must change if that class is renamed or moved.
 */
package com.lanvovia.iptv.data.repo;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface DownloadWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.lanvovia.iptv.data.repo.DownloadWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(DownloadWorker_AssistedFactory factory);
}
