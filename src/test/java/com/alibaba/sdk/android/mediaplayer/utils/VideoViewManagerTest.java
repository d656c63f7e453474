/*
 * Checks that VideoViewManager, bound to a RecyclerView of ten 400px rows in a 1000px window,
 * starts the video it picks when scrolling goes idle and releases that video once it is scrolled
 * away. Each bind puts a new FakeVideoView in its row and appends it to videos, whose counters the
 * test then reads. layout() drives measuring, laying out and the main looper by hand between
 * steps.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.mediaplayer.videoview.VideoController;
import com.galnetra.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

/** J104: a list of videos plays the first one shown enough and releases it when scrolled off. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewManagerTest {

    /**
     * Counts start and release calls instead of playing anything, and its token lets the test find
     * a video by row position.
     */
    static class FakeVideoView extends View implements VideoController {
        final String token;
        int starts;
        int releases;

        FakeVideoView(Context context, String token) {
            super(context);
            this.token = token;
            // With this id set, findViewById on the row with that id returns the fake.
            setId(R.id.dove_extend_video_view);
        }

        @Override public void start() { starts++; }
        @Override public void pause() { }
        @Override public void release() { releases++; }
        @Override public String getVideoToken() { return token; }
    }

    /**
     * Holds every video ever bound, in bind order, so a position's token can appear more than once
     * after rebinding.
     */
    private final List<FakeVideoView> videos = new ArrayList<>();
    private RecyclerView recyclerView;

    @Before
    public void setUp() {
        // Registers a hardware video/avc decoder in Robolectric's codec list, so code that queries
        // MediaCodecList during the test finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.vendor.avc.decoder").setIsEncoder(false).setIsSoftwareOnly(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(createFormat())
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout item = new FrameLayout(parent.getContext());
                // Rows are a fixed 400px in a 1000px list, so rows 0 and 1 fit fully and row 2
                // shows only its top 200px.
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                FrameLayout item = (FrameLayout) holder.itemView;
                // A recycled holder still has the previous bind's video, and clearing it keeps one
                // video per row.
                item.removeAllViews();
                FakeVideoView video = new FakeVideoView(item.getContext(), "video-" + position);
                videos.add(video);
                item.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(600, 1000));
        layout();
    }

    private static MediaFormat createFormat() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        return format;
    }

    private void layout() {
        // Measures and lays out the list at exactly 600x1000, then runs the main looper's queued
        // work, so binding and attach callbacks have happened before the next assertion.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsFirstVisibleVideoAndReleasesItWhenScrolledAway() {
        VideoViewManager manager = new VideoViewManager();
        manager.bindRecyclerView(recyclerView, 0.6f);
        // Going idle is the step that lets the manager choose a video to start.
        manager.onScrollStateAction(recyclerView, RecyclerView.SCROLL_STATE_IDLE);

        FakeVideoView first = videos.get(0);
        assertEquals(1, first.starts);

        // After 900px, rows 0 and 1 lie entirely above the top, so the first video is detached,
        // and its release is checked before any further scroll-state call.
        recyclerView.scrollBy(0, 900);
        layout();
        assertEquals(1, first.releases);

        // Row 2 now spans -100..300, showing 300 of its 400px, and is the top row still on screen,
        // so its video is the one expected to start.
        manager.onScrollStateAction(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
        FakeVideoView third = findVideo("video-2");
        assertEquals(1, third.starts);
    }

    private FakeVideoView findVideo(String token) {
        for (FakeVideoView video : videos) {
            // Skips stale copies of the token that are no longer in the window.
            if (video.token.equals(token) && video.isAttachedToWindow()) {
                return video;
            }
        }
        throw new AssertionError(token);
    }
}
