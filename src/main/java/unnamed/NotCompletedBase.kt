/*
 * Abstract base that extends ThrowableHandler and implements the coroutines NotCompleted
 * interface.
 */
package unnamed

import kotlinx.coroutines.NotCompleted

public abstract class NotCompletedBase : ThrowableHandler(), NotCompleted
