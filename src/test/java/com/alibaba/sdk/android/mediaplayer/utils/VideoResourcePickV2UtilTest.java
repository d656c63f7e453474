/*
 * Builds video infos whose resources carry only a definition and a URL. It sets the active
 * network's transport through the shadow ConnectivityManager and the device level through
 * DeviceInfo.instance, then reads which resource pickVideoResource returns. H.265 support is made
 * known by adding a shadow HEVC decoder and running warmUp before the pick.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.alibaba.android.intl.device.DeviceInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;

import anetwork.channel.http.NetworkSdkSetting;

/** Which stream of a video is played, by device level, network and H.265 support. */
@RunWith(RobolectricTestRunner.class)
public class VideoResourcePickV2UtilTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NetworkSdkSetting.init(app);
        // Tests change the device level, so it is reset to 1 before each one.
        DeviceInfo.instance.aidcDeviceLevel = 1;
    }

    /**
     * The active network is given capabilities with exactly one transport type.
     */
    private void network(int transport) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static DoveVideoInfo video(String... definitions) {
        DoveVideoInfo info = new DoveVideoInfo();
        info.resources = new ArrayList<>();
        for (String definition : definitions) {
            DoveVideoResource resource = new DoveVideoResource();
            resource.definition = definition;
            resource.video_url = "https://video.invalid/" + definition + ".mp4";
            info.resources.add(resource);
        }
        return info;
    }

    private static String picked(DoveVideoInfo info) {
        // This dereferences the result. Tests that expect no resource call pickVideoResource
        // directly.
        return VideoResourcePickV2Util.pickVideoResource(info).definition;
    }

    @Test
    public void definitionFollowsNetworkAndDeviceLevel() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // On Wi-Fi with device level 1, "hd" is picked from all four.
        assertEquals("hd", picked(video("ld", "sd", "hd", "ud")));
        DeviceInfo.instance.aidcDeviceLevel = 0;
        // Still on Wi-Fi, level 0 gives the top definition, "ud".
        assertEquals("ud", picked(video("ld", "sd", "hd", "ud")));

        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // On cellular at level 0, "sd" is picked from all four.
        assertEquals("sd", picked(video("ld", "sd", "hd", "ud")));
        // The next definition in the network's order stands in for a missing one.
        assertEquals("hd", picked(video("hd", "ud")));
    }

    @Test
    public void liveUrlFirstAndPlainUrlLast() {
        DoveVideoInfo live = video("hd");
        live.liveInfo = new DoveLiveInfo();
        live.liveInfo.flvUrl = "https://live.invalid/a.flv";
        // The live FLV URL is returned ahead of the "hd" resource.
        assertEquals("https://live.invalid/a.flv", VideoResourcePickV2Util.pickVideoResource(live).video_url);

        DoveVideoInfo unusable = video("4k", "");
        unusable.doveVideoUrl = "https://video.invalid/plain.mp4";
        // Neither "4k" nor an empty definition is picked, so the info's plain URL is returned.
        assertEquals("https://video.invalid/plain.mp4", VideoResourcePickV2Util.pickVideoResource(unusable).video_url);
        // With no usable definition and no plain URL, the result is null.
        assertNull(VideoResourcePickV2Util.pickVideoResource(video("4k")));
    }

    @Test
    public void h265IsPickedOnlyWhenDecodableAndKeepsAStandardBackup() throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // Only H.265 offered: played even before support is known.
        assertEquals("hd_265", picked(video("hd_265")));
        // When a standard stream is offered alongside H.265 and support is not yet known, the
        // standard stream wins.
        assertEquals("sd", picked(video("hd_265", "sd")));

        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.vendor.hevc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // warmUp runs on its own thread, and join() waits for it, so the decoder probe has
        // finished before the pick below.
        Thread probe = new Thread(VideoResourcePickV2Util::warmUp);
        probe.start();
        probe.join();

        DoveVideoInfo info = video("hd_265", "sd");
        DoveVideoResource resource = VideoResourcePickV2Util.pickVideoResource(info);
        assertEquals("hd_265", resource.definition);
        // The standard "sd" resource itself, not a copy, is kept as the H.265 pick's backup.
        assertSame(info.resources.get(1), resource.backupVideoInfo);
    }
}
