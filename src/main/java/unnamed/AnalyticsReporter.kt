package unnamed

/** The chat screens report their events through [Analytics] under this name. */
typealias AnalyticsReporter = Analytics
