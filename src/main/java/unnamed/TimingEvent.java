package unnamed;

/** One mark of the startup timer: its number, name, time since the previous mark and since the start (ms). */
public class TimingEvent {
    public final int index;
    public final String name;
    public final long delta;
    public final long totalElapsed;

    public TimingEvent(int index, String name, long delta, long totalElapsed) {
        this.index = index;
        this.name = name;
        this.delta = delta;
        this.totalElapsed = totalElapsed;
    }
}
