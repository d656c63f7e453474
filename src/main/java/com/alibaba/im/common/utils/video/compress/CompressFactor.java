/*
 * Reads a video's width, height, rotation, duration and bitrate through MediaMetadataRetriever and
 * turns them into target dimensions, bitrate and rotation settings for compression. Both static
 * methods follow the same order: open the source, extract metadata, release the retriever, parse
 * each value with a fallback default, size the output, then fold 90/180/270 rotation into
 * rotateRender. computeCompressFactor scales by a quality level. computeCompressFactorNew limits
 * the shorter side to 720, caps bitrate by pixel tiers and also derives frame rate.
 */
package com.alibaba.im.common.utils.video.compress;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.mediastore.MediaStoreUtil;

public class CompressFactor {
    public int originalWidth;
    public int originalHeight;
    public int targetWidth;
    public int targetHeight;
    public int bitRate;
    /**
     * Keeps the raw metadata angle only when it is not 90, 180 or 270; those angles are cleared to
     * 0 and expressed through rotateRender instead.
     */
    public int rotationValue;
    public int rotateRender;
    /**
     * Microseconds: metadata milliseconds times 1000, or 1,000,000 when absent.
     */
    public long duration;
    public boolean result;
    public int originalBitRate;
    /**
     * Whole frames per second, set only by computeCompressFactorNew; -1 when it cannot be derived.
     */
    public long originalFrameRate;

    /**
     * Failures from setDataSource propagate after release. Missing or unparsable metadata instead
     * falls back to 720x1280, rotation 90, one second and bitrate 0.
     */
    public static CompressFactor computeCompressFactor(String filePath, int quality) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String width;
        String height;
        String rotationValueStr;
        String durationStr;
        String bitrateStr;
        try {
            // Content URIs need the application Context; anything else is passed as a file path.
            if (MediaStoreUtil.isContentUri(filePath)) {
                retriever.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(filePath));
            } else {
                retriever.setDataSource(filePath);

            }
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotationValueStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } finally {
            // Exceptions from release are swallowed, so they never replace a result or an earlier
            // exception.
            try {
                retriever.release();
            } catch(Exception e) {

            }
        }
        // Integer.parseInt(null) throws NumberFormatException, so a video with no rotation tag is
        // treated as rotated 90 and gets its target sides swapped below.
        int rotationValue = 90;
        int rotateRender = 0;
        try {
            rotationValue = Integer.parseInt(rotationValueStr);
        } catch (NumberFormatException e) {

        }

        int originalWidth = 720;

        try {
            if (width != null) {
                originalWidth = Integer.parseInt(width);
            }
        } catch (NumberFormatException e) {

        }

        int originalHeight = 1280;
        try {
            if (height != null) {
                originalHeight = Integer.parseInt(height);
            }
        } catch (NumberFormatException e) {

        }

        // A missing bitrate stays 0; this method records it but does not use it for the target.
        int originalBitRate = 0;
        try {
            if (bitrateStr != null) {
                originalBitRate = Integer.parseInt(bitrateStr);

            }

        } catch (NumberFormatException e) {
        }

        long duration = 1000000L;
        try {
            if (durationStr != null) {
                duration = Long.parseLong(durationStr) * 1000;
            }
        } catch (NumberFormatException e) {

        }

        int newWidth;
        int newHeight;
        int bitRate;

        // Quality 2 keeps the size with bitrate width*height*5, e.g. 720x1280 gives 4,608,000.
        if (quality == 2) {
            newWidth = originalWidth;
            newHeight = originalHeight;
            bitRate = originalWidth * originalHeight * 5;
        } else if (quality == 3) {
            newWidth = originalWidth > 180 ? originalWidth / 2 : originalWidth;
            newHeight = originalHeight > 180 ? originalHeight / 2 : originalHeight;
            bitRate = newWidth / 2 * (newHeight / 2) * 10;
        } else {
            newWidth = originalWidth * 2 / 3;
            newHeight = originalHeight * 2 / 3;
            bitRate = newWidth * newHeight * 30;
        }
        // 90 and 270 swap the target sides. Each listed angle moves into rotateRender (90 to 270,
        // 180 to 180, 270 to 90) and rotationValue becomes 0.
        if (rotationValue == 90) {
            int temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
            rotationValue = 0;
            rotateRender = 270;
        } else if (rotationValue == 180) {
            rotateRender = 180;
            rotationValue = 0;
        } else if (rotationValue == 270) {
            int temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
            rotationValue = 0;
            rotateRender = 90;
        }
        CompressFactor factor = new CompressFactor();
        factor.originalHeight = originalHeight;
        factor.originalWidth = originalWidth;
        factor.originalBitRate = originalBitRate;
        factor.duration = duration;

        factor.targetHeight = newHeight;
        factor.targetWidth = newWidth;
        factor.bitRate = bitRate ;

        factor.rotationValue = rotationValue;
        factor.rotateRender = rotateRender;

        return  factor ;

    }

    /**
     * Quality-free variant. It keeps sources up to 720p as they are and otherwise scales the
     * shorter side to 720. It keeps the source bitrate except where a pixel tier caps it.
     */
    public static CompressFactor computeCompressFactorNew(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int originalWidth = 720;
        int originalHeight = 1280;
        long duration = 1000000L;
        int originalBitRate = 0;
        long originalFrameRate = -1;
        int rotationValue = 90;
        int rotateRender = 0;
        String originalWidthStr;
        String originalHeightStr;
        String rotationValueStr;
        String durationStr;
        String bitrateStr;
        try {
            if (MediaStoreUtil.isContentUri(filePath)) {
                retriever.setDataSource(SourcingBase.getInstance().getApplicationContext(), Uri.parse(filePath));
            } else {
                retriever.setDataSource(filePath);
            }
            originalWidthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            originalHeightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotationValueStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The frame-count key exists only from API 28, so older devices keep originalFrameRate
            // at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String frameCountStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                if (!TextUtils.isEmpty(frameCountStr) && TextUtils.isDigitsOnly(frameCountStr)
                        && !TextUtils.isEmpty(durationStr) && TextUtils.isDigitsOnly(durationStr)) {
                    long frameCount = Long.parseLong(frameCountStr);
                    long durationValue = Long.parseLong(durationStr);
                    if (durationValue > 0) {
                        // durationStr is in milliseconds, so 300 frames over 10000 ms gives
                        // 1000*300/10000 = 30; integer division drops fractions.
                        originalFrameRate = 1000 * frameCount / durationValue;
                    }
                }
            }
        } finally {
            try {
                retriever.release();
            } catch(Exception e) {

            }
        }
        try {
            rotationValue = Integer.parseInt(rotationValueStr);
        } catch (NumberFormatException e) {

        }

        try {
            if (originalWidthStr != null) {
                originalWidth = Integer.parseInt(originalWidthStr);
            }
        } catch (NumberFormatException e) {

        }

        try {
            if (originalHeightStr != null) {
                originalHeight = Integer.parseInt(originalHeightStr);
            }
        } catch (NumberFormatException e) {

        }

        try {
            if (bitrateStr != null) {
                originalBitRate = Integer.parseInt(bitrateStr);

            }

        } catch (NumberFormatException e) {
        }

        try {
            if (durationStr != null) {
                duration = Long.parseLong(durationStr) * 1000;
            }
        } catch (NumberFormatException e) {

        }
        // Scale the shorter side down to 720 when the video is larger than 720p
        int originalPixels = originalHeight * originalWidth;
        int newWidth = originalWidth;
        int newHeight = originalHeight;
        int bitRate = originalBitRate;
        // Scaling needs the area above 921600 and the shorter side above 720. For example,
        // 1920x1080 gives ratio 1.5 and 1280x720, while 1280x720 itself stays unchanged.
        if (originalPixels > 921600 && Math.min(originalWidth, originalHeight) > 720) {
            if (originalWidth < originalHeight) {
                double ratio = originalWidth / (720 * 1.0);
                newWidth = 720;
                newHeight = (int)(originalHeight / ratio);
            } else {
                double ratio = originalHeight / (720 * 1.0);
                newHeight = 720;
                newWidth = (int)(originalWidth / ratio);
            }
        }
        // Cap the bitrate by tiers of output pixel count
        int newPixels = newHeight * newWidth;
        // The top tier clamps originalBitRate/20 into 2,150,400..3,788,800, so even a missing (0)
        // bitrate becomes 2,150,400. Lower tiers lower the bitrate only when the source exceeds
        // that tier's threshold, and outputs under 172800 pixels keep the source bitrate.
        if (newPixels >= 921600) {
            bitRate = (int)Math.min(Math.max(2150400.0, originalBitRate / 20.0), 3788800.0);
        } else if (newPixels >= 442368) {
            if (originalBitRate > 1331200) {
                bitRate = 1228800;
            }
        } else if (newPixels >= 307200) {
            if (originalBitRate > 921600) {
                bitRate = 832000;
            }
        } else if (newPixels >= 172800) {
            if (originalBitRate > 614400) {
                bitRate = 563200;
            }
        }
        // Same rotation folding as in computeCompressFactor; the swap leaves the pixel count, and
        // so the chosen bitrate, unchanged.
        if (rotationValue == 90) {
            int temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
            rotationValue = 0;
            rotateRender = 270;
        } else if (rotationValue == 180) {
            rotateRender = 180;
            rotationValue = 0;
        } else if (rotationValue == 270) {
            int temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
            rotationValue = 0;
            rotateRender = 90;
        }
        CompressFactor factor = new CompressFactor();
        factor.originalHeight = originalHeight;
        factor.originalWidth = originalWidth;
        factor.originalBitRate = originalBitRate;
        factor.duration = duration;
        factor.originalFrameRate = originalFrameRate;
        factor.targetHeight = newHeight;
        factor.targetWidth = newWidth;
        factor.bitRate = bitRate;

        factor.rotationValue = rotationValue;
        factor.rotateRender = rotateRender;

        return  factor ;

    }

}
