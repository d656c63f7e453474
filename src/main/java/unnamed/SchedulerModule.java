/*
 * Dagger module, using the Dagger copy bundled in the datatransport runtime, that wires
 * scheduling. Requests for Scheduler get TransportEventScheduler, and WorkScheduler is provided as
 * a JobInfoScheduler.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.Binds;
import com.google.android.datatransport.runtime.dagger.Module;
import com.google.android.datatransport.runtime.dagger.Provides;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.time.Monotonic;

@Module
public abstract class SchedulerModule {
  @Binds
  public abstract Scheduler bindScheduler(TransportEventScheduler scheduler);

  @Provides
  public static WorkScheduler provideWorkScheduler(
      Context context,
      EventStore eventStore,
      SchedulerConfig schedulerConfig,
      @Monotonic Clock clock) {
    // This provider carries no scope annotation, so each request builds a new JobInfoScheduler
    // from the context, event store and scheduler config.
    return new JobInfoScheduler(context, eventStore, schedulerConfig);
  }
}
