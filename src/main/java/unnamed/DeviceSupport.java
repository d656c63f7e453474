/*
 * Lists every codec on the device, keeps the decoders that accept "video/avc", and asks whether
 * any of them is of the wanted kind, software-only or not. Nothing is cached, so each call lists
 * the codecs again.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Tells whether the device can decode H.264 video, with a hardware decoder or with a software one.
 */
public class DeviceSupport {

    private static final String VIDEO_AVC = "video/avc";

    public static boolean isHardwareSupported() {
        return hasAvcDecoder(true);
    }

    public static boolean isSoftwareSupported() {
        return hasAvcDecoder(false);
    }

    private static boolean hasAvcDecoder(boolean hardware) {
        MediaCodecInfo[] codecInfos;
        try {
            codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        } catch (Throwable t) {
            return false;
        }
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (codecInfo.isEncoder() || !supportsAvc(codecInfo)) {
                continue;
            }
            // With hardware true a codec that is not software-only matches; with hardware false a
            // software-only one does.
            if (isSoftwareOnly(codecInfo) != hardware) {
                return true;
            }
        }
        return false;
    }

    private static boolean supportsAvc(MediaCodecInfo codecInfo) {
        for (String type : codecInfo.getSupportedTypes()) {
            if (VIDEO_AVC.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSoftwareOnly(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isSoftwareOnly();
        }
        // Before Android 10 there is no isSoftwareOnly, so the name prefixes of the platform's
        // software codecs decide.
        String name = codecInfo.getName().toLowerCase();
        return name.startsWith("omx.google.") || name.startsWith("c2.android.");
    }
}
