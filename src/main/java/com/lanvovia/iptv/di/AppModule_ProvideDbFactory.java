/*
 * Dagger factory that builds the database by passing the provided context to AppModule.provideDb,
 * and throws if that method returns null.
 */
package com.lanvovia.iptv.di;

import android.content.Context;
import com.lanvovia.iptv.data.db.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideDbFactory implements Factory<AppDatabase> {
  private final Provider<Context> ctxProvider;

  public AppModule_ProvideDbFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public AppDatabase get() {
    // The factory itself caches nothing; every get call runs provideDb again with a context
    // freshly taken from the provider.
    return provideDb(ctxProvider.get());
  }

  public static AppModule_ProvideDbFactory create(Provider<Context> ctxProvider) {
    return new AppModule_ProvideDbFactory(ctxProvider);
  }

  public static AppDatabase provideDb(Context ctx) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDb(ctx));
  }
}
