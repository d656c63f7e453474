package unnamed;

/** A network request in flight that its future can cancel. */
public interface NetworkTask {
    void cancel();
}
