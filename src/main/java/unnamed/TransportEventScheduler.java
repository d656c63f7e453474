/*
 * Schedules a transport event off the caller's thread: on the executor it finds the backend named
 * by the context, lets that backend decorate the event, then in one guarded critical section
 * persists the decorated event and asks the work scheduler to schedule the context. The callback
 * receives the outcome: null on success, or the exception raised for an unknown backend or any
 * failure.
 */
package unnamed;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.inject.Inject;

public class TransportEventScheduler implements Scheduler {
	public static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());

	public final Executor executor;
	public final BackendRegistry backendRegistry;
	public final WorkScheduler workScheduler;
	public final EventStore eventStore;
	public final SynchronizationGuard synchronizationGuard;

	@Inject
	public TransportEventScheduler(
			Executor executor,
			BackendRegistry backendRegistry,
			WorkScheduler workScheduler,
			EventStore eventStore,
			SynchronizationGuard synchronizationGuard) {
		this.executor = executor;
		this.backendRegistry = backendRegistry;
		this.workScheduler = workScheduler;
		this.eventStore = eventStore;
		this.synchronizationGuard = synchronizationGuard;
	}

	@Override
	public void schedule(
			com.google.android.datatransport.runtime.TransportContext transportContext,
			com.google.android.datatransport.runtime.EventInternal event,
			TransportScheduleCallback callback) {
		// schedule returns at once; the lookup, storage and callback all run later on the
		// executor's thread.
		executor.execute(
				() -> {
					try {
						TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
						// An unregistered backend name reports an IllegalArgumentException and
						// returns early, so nothing is persisted or scheduled.
						if (backend == null) {
							String message =
									String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
							LOGGER.warning(message);
							callback.onSchedule(new IllegalArgumentException(message));
							return;
						} else {
							com.google.android.datatransport.runtime.EventInternal transformedEvent = backend.decorate(event);
							// Persisting and scheduling run inside the same critical section, so
							// the guard covers both steps together.
							synchronizationGuard.runCriticalSection(
									() -> {
										eventStore.persist(transportContext, transformedEvent);
										workScheduler.schedule(transportContext, 1);
										return null;
									});
						}
						callback.onSchedule(null);
					} catch (Exception e) {
						LOGGER.warning("Error scheduling event " + e.getMessage());
						callback.onSchedule(e);
					}
				});
	}
}
