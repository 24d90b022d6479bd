/*
 * Creates SettingsRepository objects from a Context and a SessionRepository. The factory built by
 * create reads both providers whenever get is called and forwards them to newInstance. newInstance
 * also serves callers that already hold both values.
 */
package com.lanvovia.iptv.data.repo;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsRepository_Factory implements Factory<SettingsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionProvider;

  public SettingsRepository_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider) {
    this.contextProvider = contextProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public SettingsRepository get() {
    return newInstance(contextProvider.get(), sessionProvider.get());
  }

  public static SettingsRepository_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionProvider) {
    return new SettingsRepository_Factory(contextProvider, sessionProvider);
  }

  public static SettingsRepository newInstance(Context context, SessionRepository session) {
    return new SettingsRepository(context, session);
  }
}
