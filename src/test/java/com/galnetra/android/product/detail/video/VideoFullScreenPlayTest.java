/*
 * Opens VideoFullScreenActivity the way its Launcher does and watches its player against a local
 * gateway. setUp gives the shared base the application context and starts the gateway with all
 * APIs. It registers one video with an SD and an HD stream, gives the HD URL a three-second
 * duration in TextureVideoView and points the network client's online domain at the gateway;
 * tearDown stops the gateway. The test builds the screen from the intent the Launcher started and
 * polls until the container's first child plays. It then checks that the HD URL was chosen and
 * that playback stops after three seconds of looper time. In PAUSED looper mode, main-thread work
 * runs only when the test idles the looper.
 */
package com.galnetra.android.product.detail.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.sdk.android.mediaplayer.videoview.DoveVideoView;
import com.alibaba.sdk.android.mediaplayer.videoview.MonitorVideoView;
import com.galnetra.android.app.R;
import com.taobao.mediaplay.player.TextureVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

import stubs.gateway.CloudVideoApi;
import stubs.gateway.GatewayServer;

/**
 * J104: the product detail's full-screen video, opened as the gallery opens it, asks the cloud-video
 * query for the video's streams, plays the preferred one and ends when the video does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoFullScreenPlayTest {
    private static final String PAGE_URL = "https://video.example.test/v/product-1.mp4";
    private static final String HD_URL = "https://video.example.test/v/product-1_hd.mp4";
    private static final String SD_URL = "https://video.example.test/v/product-1_sd.mp4";

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        gateway = GatewayServer.withAllApis().start(0);
        CloudVideoApi videos = gateway.api(CloudVideoApi.NAME);
        videos.addVideo(PAGE_URL, 3);
        videos.addStream(PAGE_URL, "sd", SD_URL, 640, 360);
        videos.addStream(PAGE_URL, "hd", HD_URL, 1280, 720);
        // Only the HD URL gets a length, 3000 ms, which the three-second idleFor at the end
        // matches.
        TextureVideoView.setMediaDuration(HD_URL, 3000);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void playsThePreferredStreamToTheEnd() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The Launcher only starts an intent, and Robolectric does not run it, so the intent is
        // read back and the activity is built from it.
        VideoFullScreenActivity.Launcher.start(from, PAGE_URL, null);
        Intent started = shadowOf(from).getNextStartedActivity();
        VideoFullScreenActivity screen = Robolectric.buildActivity(VideoFullScreenActivity.class, started).setup().get();
        DoveVideoView player = (DoveVideoView) ((ViewGroup) screen.findViewById(R.id.video_container)).getChildAt(0);

        // the stream query runs off the main thread; its answer builds the player on the main looper
        for (int i = 0; i < 100 && !player.isPlaying(); i++) {
            // Sleeping lets the background query answer, and idling then runs what it posted. The
            // loop is capped at 100 rounds of 50 ms, about five seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(player.isPlaying());
        assertEquals(HD_URL, ((MonitorVideoView) player).getMediaUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(player.isPlaying());
    }
}
