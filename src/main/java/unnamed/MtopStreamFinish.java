package unnamed;

/**
 * A stream call that ended normally.
 */
public class MtopStreamFinish extends MtopStreamEvent {
}
