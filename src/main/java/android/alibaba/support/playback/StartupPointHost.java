package android.alibaba.support.playback;

/**
 * A screen the app can be launched into; it names how the launch came about (e.g. a share).
 */
public interface StartupPointHost {
    String getLauncherSysType();
}
