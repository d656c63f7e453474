/*
 * Dagger factory that produces a WorkScheduler from four injected providers of Context,
 * EventStore, SchedulerConfig and Clock. create is a static shortcut for the constructor. get
 * reads each provider once per call and hands the four values to the static provideWorkScheduler.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

@SuppressWarnings("RedundantCast")
public final class WorkSchedulerFactory implements Factory<WorkScheduler> {
  public final Provider<Context> contextProvider;
  public final Provider<EventStore> eventStoreProvider;
  public final Provider<SchedulerConfig> schedulerConfigProvider;
  public final Provider<Clock> clockProvider;
  public WorkSchedulerFactory(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<SchedulerConfig> schedulerConfigProvider, Provider<Clock> clockProvider) {
    this.contextProvider = contextProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.schedulerConfigProvider = schedulerConfigProvider;
    this.clockProvider = clockProvider;
  }

  public static WorkSchedulerFactory create(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<SchedulerConfig> schedulerConfigProvider, Provider<Clock> clockProvider)
  {
    return new WorkSchedulerFactory(contextProvider, eventStoreProvider, schedulerConfigProvider, clockProvider);
  }

  /**
   * Delegates to SchedulerModule.provideWorkScheduler and passes the result through a null check,
   * so a null scheduler fails with the given message instead of being returned.
   */
  public static WorkScheduler provideWorkScheduler(Context context, EventStore eventStore, SchedulerConfig schedulerConfig, Clock clock) {
    return DaggerPreconditions.checkNotNullWithMessage(SchedulerModule.provideWorkScheduler(context, eventStore, schedulerConfig, clock), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call fetches fresh values from all four providers, so whether instances are shared
   * depends on how those providers are scoped.
   */
  @Override
  public WorkScheduler get() {
    return provideWorkScheduler(contextProvider.get(), eventStoreProvider.get(), schedulerConfigProvider.get(), clockProvider.get());
  }

}
