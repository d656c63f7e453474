// Stand-in for the Taobao player engine (not served): its native libraries are never found here, so
// only the plain play clock of MonitorMediaPlayer is left.
package tv.danmaku.ijk.media.player;

public class TaobaoMediaPlayer extends MonitorMediaPlayer {

    public interface LibLoader {
        void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
    }

    private static boolean libLoaded;

    public static boolean isLibLoaded() {
        return libLoaded;
    }

    /** Tries the engine's library once through the loader given; it is not shipped, so loading fails. */
    public static void loadLibrariesOnce(LibLoader loader) {
        if (libLoaded || loader == null) return;
        try {
            loader.loadLibrary("tbffmpeg");
            libLoaded = true;
        } catch (Throwable e) {
            libLoaded = false;
        }
    }
}
