package unnamed;

/**
 * A stream call that ended with a failure.
 */
public class MtopStreamError extends MtopStreamEvent {
}
