package unnamed;

/** A running count with its timing (start, end and duration, ms) that a SnapshotState copies. */
public class SnapshotSource {
    public int count;
    public long startTime;
    public long endTime;
    public long duration;
}
