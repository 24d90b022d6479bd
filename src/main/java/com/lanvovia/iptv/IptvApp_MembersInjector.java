/*
 * Sets IptvApp's workerFactory field from a HiltWorkerFactory provider, calling the provider once
 * per injectMembers call.
 */
package com.lanvovia.iptv;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IptvApp_MembersInjector implements MembersInjector<IptvApp> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public IptvApp_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<IptvApp> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new IptvApp_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(IptvApp instance) {
    // The assignment is delegated to the static injectWorkerFactory, which callers already holding
    // a factory can use directly.
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectWorkerFactory(IptvApp instance, HiltWorkerFactory workerFactory) {
    // The field is written directly from another class, so workerFactory cannot be private in
    // IptvApp.
    instance.workerFactory = workerFactory;
  }
}
