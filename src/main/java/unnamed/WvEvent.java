package unnamed;

/**
 * The context a WindVane event (WVEventListener.onEvent) is raised in.
 */
public class WvEvent {
}
