package unnamed;

/**
 * Whether the gallery may show very large images tiled (subsampled) instead of as one bitmap.
 */
public class SubsamplingSwitch {

    private static volatile boolean sEnabled = true;

    public static boolean isEnabled() {
        return sEnabled;
    }
}
