package android.alibaba.track;

/** The track module's switches: debug turns on its diagnostic paths (off in this build). */
public class TrackModule {

    public static boolean debug;
}
