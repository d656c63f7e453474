package unnamed

/** Records cached values of type [T]. */
class CacheRecorder<T>
