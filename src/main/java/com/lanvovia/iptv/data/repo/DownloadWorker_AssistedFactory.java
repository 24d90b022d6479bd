/*
 * Dagger implements this interface so that DownloadWorker can be built with the Context and
 * WorkerParameters known only at run time.
 */
package com.lanvovia.iptv.data.repo;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface DownloadWorker_AssistedFactory extends WorkerAssistedFactory<DownloadWorker> {
}
