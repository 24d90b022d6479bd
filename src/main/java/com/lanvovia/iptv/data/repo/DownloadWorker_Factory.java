/*
 * Builds DownloadWorker instances by combining the Context and WorkerParameters passed in at run
 * time with a DownloadDao and a CredentialCrypto taken from providers.
 */
package com.lanvovia.iptv.data.repo;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.lanvovia.iptv.data.db.DownloadDao;
import com.lanvovia.iptv.data.security.CredentialCrypto;

import javax.inject.Provider;

/**
 * Does not implement Factory, because providers alone cannot build a worker. The caller of get
 * must supply the two runtime arguments.
 */
public final class DownloadWorker_Factory {
  private final Provider<DownloadDao> daoProvider;

  private final Provider<CredentialCrypto> cryptoProvider;

  public DownloadWorker_Factory(Provider<DownloadDao> daoProvider,
      Provider<CredentialCrypto> cryptoProvider) {
    this.daoProvider = daoProvider;
    this.cryptoProvider = cryptoProvider;
  }

  /**
   * Each call creates a new worker and fetches the dao and the crypto from their providers afresh.
   */
  public DownloadWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, daoProvider.get(), cryptoProvider.get());
  }

  public static DownloadWorker_Factory create(Provider<DownloadDao> daoProvider,
      Provider<CredentialCrypto> cryptoProvider) {
    return new DownloadWorker_Factory(daoProvider, cryptoProvider);
  }

  public static DownloadWorker newInstance(Context context, WorkerParameters params,
      DownloadDao dao, CredentialCrypto crypto) {
    return new DownloadWorker(context, params, dao, crypto);
  }
}
