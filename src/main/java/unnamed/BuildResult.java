package unnamed;

/** The value a BuildResultBuilder builds: an error code and a read-only map of values. */
public abstract class BuildResult {
}
