package unnamed;

/**
 * Size bounds of a module file cache, in bytes; null leaves a bound unset. limitSize (or maxSize)
 * caps the stored bytes: the oldest entries go first.
 */
public class CacheConfig {
    public Long memoryMaxSize;
    public Long limitSize;
    public Long minSize;
    public Long maxSize;

    long cap() {
        if (limitSize != null) {
            return limitSize;
        }
        return maxSize != null ? maxSize : Long.MAX_VALUE;
    }
}
