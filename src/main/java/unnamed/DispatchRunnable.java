/*
 * Deferred task that, when run, builds a FinishedEvent from the stored offset and length plus
 * values read from the source at that moment, then hands it to the target.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final MtopFactory target;
    public final ModuleState source;
    public final int offset;
    public final int length;

    public DispatchRunnable(MtopFactory target, ModuleState source, int offset, int length) {
        this.target = target;
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final void run() {
        this.target.l(new FinishedEvent(this.source.h(), this.offset, this.length, this.source.a(), this.source.j(), this.source.l(), this.source.k(), this.source.g(), this.source.m()));
    }
}
