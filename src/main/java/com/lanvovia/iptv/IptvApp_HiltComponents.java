/*
 * Defines the app's Dagger component tree, with SingletonC at the root. ActivityRetainedC and
 * ServiceC sit directly under SingletonC, and ActivityC and ViewModelC sit under
 * ActivityRetainedC. FragmentC and ViewC sit under ActivityC, and ViewWithFragmentC sits under
 * FragmentC. Each nested builder module declares one subcomponent and binds its Builder to the
 * matching library builder interface with @Binds. A parent that installs that module can then hand
 * out the child's builder. Scopes tie scoped bindings to each level's lifetime. A child sees its
 * ancestors' bindings but never a sibling's.
 */
package com.lanvovia.iptv;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.lanvovia.iptv.data.repo.DownloadActionReceiver;
import com.lanvovia.iptv.data.repo.DownloadWorker_HiltModule;
import com.lanvovia.iptv.data.repo.SessionRepository;
import com.lanvovia.iptv.di.AppModule;
import com.lanvovia.iptv.di.SaasNetworkModule;
import com.lanvovia.iptv.ui.download.DownloadsViewModel_HiltModules;
import com.lanvovia.iptv.ui.favorites.FavoritesViewModel_HiltModules;
import com.lanvovia.iptv.ui.home.HomeViewModel_HiltModules;
import com.lanvovia.iptv.ui.home.SettingsViewModel_HiltModules;
import com.lanvovia.iptv.ui.movie.MovieDetailViewModel_HiltModules;
import com.lanvovia.iptv.ui.player.PlayerViewModel_HiltModules;
import com.lanvovia.iptv.ui.playlist.PlaylistsViewModel_HiltModules;
import com.lanvovia.iptv.ui.saas.SaasLoginViewModel_HiltModules;
import com.lanvovia.iptv.ui.series.SeriesDetailViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * A utility class which holds Hilt component definitions.
 */
public final class IptvApp_HiltComponents {
  /**
   * The private constructor blocks instantiation, so the class serves only as a namespace for the
   * nested modules and components.
   */
  private IptvApp_HiltComponents() {
  }

  /**
   * SingletonC installs this module, which makes ServiceC a direct child of the singleton
   * component.
   */
  @Module(
    subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Code asking for the generic ServiceComponentBuilder gets ServiceC's builder, reached through
     * the ServiceComponentManager entry point on SingletonC.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * SingletonC installs this module, so ActivityRetainedC is created beneath the singleton
   * component.
   */
  @Module(
    subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * SingletonC serves this builder through the ActivityRetainedComponentBuilderEntryPoint
     * wrapper it implements.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so every ActivityC is created under an
   * activity-retained component and inherits its bindings.
   */
  @Module(
    subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * This builder is served through ActivityComponentManager.ActivityComponentBuilderEntryPoint,
     * which ActivityRetainedC implements.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * ActivityRetainedC also installs this module, which makes ViewModelC a sibling of ActivityC
   * rather than its child. As a result, ViewModels cannot see activity-scoped bindings.
   */
  @Module(
    subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Callers need only the library's ViewModelComponentBuilder type, never ViewModelC by name.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * ActivityC installs this module, so ViewC is a child of the activity component.
   */
  @Module(
    subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * This builder is served through ViewComponentManager.ViewComponentBuilderEntryPoint on
     * ActivityC.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * ActivityC installs this module, making FragmentC a child of the activity component.
   */
  @Module(
    subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * This builder is served through FragmentComponentManager.FragmentComponentBuilderEntryPoint,
     * which ActivityC implements.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @Module(
    subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * This builder is served through
     * ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint on FragmentC.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Component(
    modules = {
        ApplicationContextModule.class,
        AppModule.class,
        DownloadWorker_HiltModule.class,
        HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
        HiltWrapper_WorkerFactoryModule.class,
        ActivityRetainedCBuilderModule.class,
        ServiceCBuilderModule.class,
        SaasNetworkModule.class
    }
  )
  @Singleton
  public abstract static class SingletonC implements IptvApp_GeneratedInjector,
      DownloadActionReceiver.DownloadActionEntryPoint,
      SessionRepository.AccountDaoEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @Subcomponent(
    modules = {
        DownloadsViewModel_HiltModules.KeyModule.class,
        FavoritesViewModel_HiltModules.KeyModule.class,
        HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
        HiltWrapper_SavedStateHandleModule.class,
        HomeViewModel_HiltModules.KeyModule.class,
        ActivityCBuilderModule.class,
        ViewModelCBuilderModule.class,
        MovieDetailViewModel_HiltModules.KeyModule.class,
        PlayerViewModel_HiltModules.KeyModule.class,
        PlaylistsViewModel_HiltModules.KeyModule.class,
        SaasLoginViewModel_HiltModules.KeyModule.class,
        SeriesDetailViewModel_HiltModules.KeyModule.class,
        SettingsViewModel_HiltModules.KeyModule.class
    }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // ActivityRetainedCBuilderModule binds this Builder to ActivityRetainedComponentBuilder.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  @Subcomponent(
    modules = {
        HiltWrapper_ActivityModule.class,
        HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
        FragmentCBuilderModule.class,
        ViewCBuilderModule.class
    }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // ActivityCBuilderModule binds this Builder to ActivityComponentBuilder.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
    modules = {
        DownloadsViewModel_HiltModules.BindsModule.class,
        FavoritesViewModel_HiltModules.BindsModule.class,
        HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
        HomeViewModel_HiltModules.BindsModule.class,
        MovieDetailViewModel_HiltModules.BindsModule.class,
        PlayerViewModel_HiltModules.BindsModule.class,
        PlaylistsViewModel_HiltModules.BindsModule.class,
        SaasLoginViewModel_HiltModules.BindsModule.class,
        SeriesDetailViewModel_HiltModules.BindsModule.class,
        SettingsViewModel_HiltModules.BindsModule.class
    }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // ViewModelCBuilderModule binds this Builder to ViewModelComponentBuilder.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * ViewC installs no modules, so its only bindings are those inherited from ActivityC and its
   * ancestors.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * ViewCBuilderModule binds this Builder to ViewComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @Subcomponent(
    modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * FragmentCBuilderModule binds this Builder to FragmentComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * ViewWithFragmentC has no modules, so it relies on FragmentC, ActivityC and higher ancestors
   * for all its bindings.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * ViewWithFragmentCBuilderModule binds this Builder to ViewWithFragmentComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    /**
     * ServiceCBuilderModule binds this Builder to ServiceComponentBuilder.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
