package unnamed;

/**
 * A long-lived connection session of the network layer, as its data-frame callbacks receive it
 * (SessionInfo). Nothing reads anything from it.
 */
public interface NetSession {
}
