/*
 * Dagger factory that supplies WorkManager by passing the provided context to
 * AppModule.provideWorkManager, and throws if the result is null.
 */
package com.lanvovia.iptv.di;

import android.content.Context;
import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideWorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> ctxProvider;

  public AppModule_ProvideWorkManagerFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public WorkManager get() {
    // Nothing is cached here; every get asks provideWorkManager again with the context the
    // provider gives.
    return provideWorkManager(ctxProvider.get());
  }

  public static AppModule_ProvideWorkManagerFactory create(Provider<Context> ctxProvider) {
    return new AppModule_ProvideWorkManagerFactory(ctxProvider);
  }

  public static WorkManager provideWorkManager(Context ctx) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWorkManager(ctx));
  }
}
