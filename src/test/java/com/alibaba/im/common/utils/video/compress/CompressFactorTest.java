/*
 * Registers metadata for a 640x480 clip with no rotation and a bit rate of 2000000 through
 * Robolectric's retriever shadow, keyed by a path that no file needs to back. It then checks the
 * factor computeCompressFactorNew derives: the width stays 640 and the bit rate drops to 832000,
 * below the source's rate.
 */
package com.alibaba.im.common.utils.video.compress;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The encode settings a picked video is compressed with before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class CompressFactorTest {

    @Test
    public void vgaVideoWithAHighBitrateIsCappedAtItsTier() {
        String path = "/sdcard/clip.mp4";
        // The shadow keeps this metadata in static storage keyed by path, so any retriever opened
        // on the same path returns these values.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_BITRATE, "2000000");

        CompressFactor factor = CompressFactor.computeCompressFactorNew(path);

        assertEquals(640, factor.targetWidth);
        assertEquals(832000, factor.bitRate);
    }
}
