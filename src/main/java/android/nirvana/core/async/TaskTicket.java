package android.nirvana.core.async;

/**
 * Handle of a submitted task, to cancel it.
 */
public interface TaskTicket {

    void cancel();
}
