package unnamed;

/** The clock the server-rendered page code compares page version times with (ms since the epoch). */
public class TimeUtils2 {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
