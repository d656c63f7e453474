package unnamed

/** Log tag for widget save tracing. */
object WidgetSaveTrace {
  /**
   * Compile-time constant, so its value is inlined wherever it is used.
   */
  const val TAG = "AccioWidgetSaveTrace"
}
