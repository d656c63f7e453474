/*
 * Records elapsed-time checkpoints during startup, using a static singleton and a static event
 * list. start creates the timer once and replaces the list. mark records an event with the time
 * since the previous mark and since start, until the timer is finished. endStartup records a final
 * event and clears the instance, and drainEvents hands over the list and clears it.
 */
package unnamed;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class StartupTimer {
  public static final boolean ENABLE_LOGGING = false;
  public static final boolean ENABLE_TRACING = false;

  public static void onStart() {
  }

  public static void log(Object msg) {
  }

  public static void traceEvent(String event) {
  }

  public static StartupTimer instance;
  public static List<TimingEvent> pendingEvents;

  public static void start() {
    if (instance == null) {
      instance = new StartupTimer();
      instance.startTime = SystemClock.elapsedRealtime();
      instance.lastTime = instance.startTime;
    }
    // The list is replaced on every call, even when the instance already exists, so events not yet
    // drained are dropped.
    pendingEvents = new ArrayList<>();
  }

  public static boolean isTracing() {
    // Always false, because both flags are compile-time false.
    return ENABLE_LOGGING || (ENABLE_TRACING && false);
  }

  public static void mark(final String eventTag) {
    if (instance != null && !instance.finished) {
      instance.recordEvent(eventTag);
    }
  }

  public long startTime = -1;
  public long lastTime = -1;
  public int eventCount = 0;

  public TimingEvent recordEvent(final String event) {
    if (instance == null) {
      return null;
    }

    final List<TimingEvent> events = pendingEvents;
    if (events == null) {
      return null;
    }

    final long now = SystemClock.elapsedRealtime();
    final long previousTime = lastTime;
    // start sets lastTime, so this branch only primes the clock when it was never set, and records
    // no event.
    if (previousTime == -1) {
      lastTime = now;
      return null;
    }

    // For example, with a start at 1000 ms and marks at 1200 and 1500, the events are (delta 200,
    // total 200) and then (delta 300, total 500).
    final long delta = now - previousTime;
    final long totalElapsed = now - startTime;

    final TimingEvent timingEvent = new TimingEvent(eventCount, event, delta, totalElapsed);
    events.add(timingEvent);
    eventCount++;
    lastTime = now;
    return timingEvent;
  }

  public boolean finished = false;
  public static void endStartup() {
    StartupTimer timer = instance;
    if (timer != null) {
      // recordEvent does not check finished, so the final event is still recorded; finished and
      // the null instance block any later marks.
      timer.finished = true;
      timer.recordEvent("finishStartupTiming");
    }
    instance = null;
  }

  public static List<TimingEvent> drainEvents() {
    final List<TimingEvent> events = pendingEvents;
    // Returns null if start was never called or the events were already drained.
    pendingEvents = null;
    return events;
  }
}
