/*
 * Overlays a video with a seek bar marked at segment boundaries, a list of segments that can be
 * tapped, a second list that follows the thumb while dragging, time labels and an optional frame
 * preview. Playback callbacks push the duration and position into the seek bar and call
 * matchNormalVideoSegment, which highlights and centres the segment that holds the current time.
 * Dragging flips mIsSeeking, which the progress and pause callbacks read, and swaps the normal
 * list for the seek views until release, when the player is sought to the drag fraction.
 * setVideoSegmentInfo builds both adapters; until it receives a non-empty list, every
 * segment-matching call returns at once.
 */
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.UTBaseContext;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.sdk.android.mediaplayer.adapter.VideoSeekSegmentAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.VideoSegmentAdapter;
import com.alibaba.sdk.android.mediaplayer.common.CenterLayoutManager;
import com.alibaba.sdk.android.mediaplayer.common.ItemClickHelper;
import com.alibaba.sdk.android.mediaplayer.common.RecyclerItemCenterDecoration;
import com.alibaba.sdk.android.mediaplayer.common.RoundedCornersOutlineProvider;
import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData;
import com.alibaba.sdk.android.mediaplayer.model.VideoSegmentInfo;
import com.alibaba.sdk.android.mediaplayer.utils.PreDownloadUtil;
import com.alibaba.sdk.android.mediaplayer.view.VideoSegmentMarkSeekBar;
import com.taobao.media.MediaTimeUtils;
import com.taobao.taobaoavsdk.util.VideoThumbnailGetter;

import java.util.HashMap;
import java.util.List;

import unnamed.DensityUtil;
import unnamed.Logger5;

/**
 * Player controls come from getVideoPlayerControl(), which may return null, so every call that
 * drives playback checks for null first.
 */
public class VideoSegmentsUIAdapter extends CoverImageUIControllerAdapter implements View.OnClickListener {

    /**
     * Log tag made from the class's simple name with a fixed suffix.
     */
    static final String TAG = VideoSegmentsUIAdapter.class.getSimpleName() + ".AliSourcingMedia";

    protected final @NonNull DXRenderingData mRenderingData;
    private View mLlTime;
    private VideoSegmentAdapter mNormalVideoSegmentAdapter;
    RecyclerView mNormalRecyclerView;
    private RecyclerView mSeekRecyclerView;
    private View mIvPlay;
    private VideoSegmentMarkSeekBar mSegmentMarkSeekBar;
    /**
     * Starts at -1 so the first real match always differs and triggers a scroll and refresh.
     */
    private int mLastNormalMatchIndex = -1;
    private int mLastSeekMatchIndex = -1;
    /**
     * Set when a touch lands while the normal list is being dragged, and cleared once that scroll
     * settles, so one slide event is reported per user drag.
     */
    private boolean mNormalRecyclerViewPressed;

    View mLlSeekResponseLayout;
    TextView mTvSeekTime;
    TextView mTvTotalTime;
    View mFlVideoThumbnailContainer;
    ImageView mIvVideoThumbnail;
    VideoThumbnailGetter mVideoThumbnailGetter;
    /**
     * True between the start and stop of a seek-bar drag; while it is set, playback progress does
     * not move the thumb and a pause does not show the play icon.
     */
    boolean mIsSeeking;
    private VideoSeekSegmentAdapter mVideoSeekSegmentAdapter;
    /**
     * Shared by both segment matchers and the item-click handler; may be null or empty, and both
     * matchers then do nothing.
     */
    private @Nullable List<VideoSegmentInfo> mVideoSegmentInfoList;

    public VideoSegmentsUIAdapter(Context context, @NonNull DXRenderingData renderingData) {
        super(context);
        mRenderingData = renderingData;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and then added by hand, so the layout becomes a child
        // of this view; initView must run after this because it looks up views inside it.
        View customController = layoutInflater.inflate(R.layout.layout_video_segments_ui_adapter, this, false);
        addView(customController);
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {

        mIvPlay = findViewById(R.id.iv_play);

        mIvPlay.setOnClickListener(this);
        findViewById(R.id.fl_controller_view).setOnClickListener(this);

        mNormalRecyclerView = findViewById(R.id.recycler_view);
        CenterLayoutManager layoutManager = new CenterLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mNormalRecyclerView.setLayoutManager(layoutManager);
        mNormalRecyclerView.addOnItemTouchListener(new ItemClickHelper(getContext(), new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                // The position is checked against the current list, since the list can be replaced
                // by setVideoSegmentInfo while the adapter still shows older rows.
                int absoluteAdapterPosition = viewHolder.getAbsoluteAdapterPosition();
                if (mVideoSegmentInfoList != null && absoluteAdapterPosition < mVideoSegmentInfoList.size()) {
                    VideoSegmentInfo videoSegmentInfo = mVideoSegmentInfoList.get(absoluteAdapterPosition);
                    IVideoPlayerControl videoPlayerControl = getVideoPlayerControl();
                    if (videoPlayerControl != null) {
                        videoPlayerControl.seek(videoSegmentInfo.getStartTime());
                        videoPlayerControl.start();
                    }
                    // Highlights the tapped segment straight away instead of waiting for the next
                    // progress callback; the start time is cast to int to fit the matcher.
                    matchNormalVideoSegment((int) videoSegmentInfo.getStartTime());

                    Context context = getContext();
                    if(context instanceof UTBaseContext){
                        HashMap<String, String> argsMap = new HashMap<>();
                        // anchor_key is put first, so an anchor_key entry in mTrackArgsMap
                        // replaces it when putAll runs.
                        argsMap.put("anchor_key", videoSegmentInfo.getAnchorKey());
                        if (mTrackArgsMap != null && !mTrackArgsMap.isEmpty()) {
                            argsMap.putAll(mTrackArgsMap);
                        }
                        BusinessTrackInterface.getInstance().trackContextClick((UTBaseContext) context, "video_tag_click", null,
                                argsMap, false);
                    }
                }
            }

            @Override
            public void onOtherAreaClick() {

            }
        }));
        // Returns false so the RecyclerView still gets the event; the flag is only raised if the
        // list is already in the dragging state when a touch arrives.
        mNormalRecyclerView.setOnTouchListener((v, event) -> {
            if (mNormalRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                mNormalRecyclerViewPressed = true;
            }
            return false;
        });
        mNormalRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Logger5.debug(TAG, "onScrollStateChanged newState=" + newState + " mNormalRecyclerViewPressed=" + mNormalRecyclerViewPressed);
                // Scrolls started by smoothScrollToPosition never set the flag, so only scrolls
                // that follow a user drag are reported when they come to rest.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && mNormalRecyclerViewPressed){
                    Logger5.debug(TAG, "onScrollStateChanged video_tag_slide");
                    Context context = getContext();
                    if(context instanceof UTBaseContext){
                        BusinessTrackInterface.getInstance().trackContextClick((UTBaseContext) context, "video_tag_slide", null,
                                mTrackArgsMap, false);
                    }
                    mNormalRecyclerViewPressed = false;
                }
            }
        });

        mSeekRecyclerView = findViewById(R.id.recycler_view_seek);
        CenterLayoutManager layoutManagerSeek = new CenterLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mSeekRecyclerView.setLayoutManager(layoutManagerSeek);
        mSeekRecyclerView.addItemDecoration(new RecyclerItemCenterDecoration());
        // Consumes every touch, so the seek list can only move through matchSeekVideoSegment as
        // the thumb is dragged.
        mSeekRecyclerView.setOnTouchListener((v, event) ->
                // 设置拦截器,禁止触摸事件
                true);
        mLlSeekResponseLayout = findViewById(R.id.ll_seek_response_layout);
        mFlVideoThumbnailContainer = findViewById(R.id.fl_video_thumbnail_container);
        mIvVideoThumbnail = findViewById(R.id.iv_video_thumbnail);
        // Gives the preview image 4dp rounded corners; clipping to the outline on the next line is
        // what makes them visible.
        mIvVideoThumbnail.setOutlineProvider(new RoundedCornersOutlineProvider(DensityUtil.dp2px(getContext(), 4f)));
        mIvVideoThumbnail.setClipToOutline(true);

        mLlTime = findViewById(R.id.ll_time);
        mTvSeekTime = findViewById(R.id.tv_seek_time);
        mTvTotalTime = findViewById(R.id.tv_seek_total_time);
        mSegmentMarkSeekBar = findViewById(R.id.segment_mark_seek_bar);
        mSegmentMarkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The subclass hook runs for every progress change, including those set by
                // onVideoProgress; the label, preview and segment updates below run only for user
                // drags.
                onSeekBarProgressChanged(seekBar, progress, fromUser);
                if (fromUser) {
                    if (mLlSeekResponseLayout.getVisibility() == VISIBLE) {
                        mTvTotalTime.setText(MediaTimeUtils.msStringForTime(seekBar.getMax()));
                        mTvSeekTime.setText(MediaTimeUtils.msStringForTime(progress));
                    }
                    if (mVideoThumbnailGetter != null) {
                        // Asks for the frame at progress divided by max, e.g. 30000 of 120000 ms
                        // gives 0.25; the bitmap comes back through the callback set in
                        // onStartTrackingTouch.
                        mVideoThumbnailGetter.getVideoFrame(seekBar.getProgress() * 1.0f / seekBar.getMax());
                    }
                    matchSeekVideoSegment(progress);
                }
            }

            @SuppressLint("UseCompatLoadingForDrawables") @Override public void onStartTrackingTouch(final SeekBar seekBar) {
                onSeekBarStartTrackingTouch(seekBar);
                Context context = getContext();
                // Setting the flag first stops onVideoProgress from pulling the thumb back to the
                // playback position during the drag.
                mIsSeeking = true;
                mNormalRecyclerView.setVisibility(GONE);
                mTvSeekTime.setVisibility(VISIBLE);
                mLlSeekResponseLayout.setVisibility(VISIBLE);
                enableSubtitles(false);
                seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.layer_list_immersive_seekbar_4dp));
                seekBar.setThumb(getResources().getDrawable(R.drawable.shape_immersive_progress_thumb_circle));
                mFlVideoThumbnailContainer.setVisibility(VISIBLE);
                // The background is cleared so that the framed background is added only once the
                // first preview bitmap arrives.
                mFlVideoThumbnailContainer.setBackground(null);
                // The frame getter is created lazily on the first drag and then reused; on
                // low-level devices, or when there is no cache path, it stays null and no preview
                // is shown.
                if (mVideoThumbnailGetter == null) {
                    // 如果设备是低端机型，则不生成视频缩略图
                    if (!NirvanaDevice.isLowLevelDevice()) {
                        String cachePath = PreDownloadUtil.getCachePath(context, mRenderingData.doveVideoInfo);
                        if (cachePath != null) {
                            // The bitmap callback posts to the image view, so the bitmap and
                            // background are applied on the UI thread.
                            mVideoThumbnailGetter = new VideoThumbnailGetter(cachePath, bitmap -> mIvVideoThumbnail.post(() -> {
                                if (mFlVideoThumbnailContainer.getBackground() == null) {
                                    mFlVideoThumbnailContainer.setBackgroundResource(R.drawable.shape_video_thumbnail_bg_dp_2);
                                }
                                mIvVideoThumbnail.setImageBitmap(bitmap);
                            }));
                        }
                    }
                }
            }

            @SuppressLint("UseCompatLoadingForDrawables") @Override public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekBarStopTrackingTouch(seekBar);
                mIsSeeking = false;
                IVideoPlayerControl videoPlayerControl = getVideoPlayerControl();
                if (videoPlayerControl == null) {
                    Logger5.warn(TAG, "onStopTrackingTouch null == videoPlayerControl");
                } else {
                    // Seeks by fraction, e.g. progress 45000 with max 90000 seeks to 0.5, and
                    // playback then resumes whether or not it was paused before.
                    videoPlayerControl.seek(seekBar.getProgress() * 1.0f / seekBar.getMax());
                    videoPlayerControl.start();
                }
                mNormalRecyclerView.setVisibility(VISIBLE);
                mLlSeekResponseLayout.setVisibility(GONE);
                mFlVideoThumbnailContainer.setVisibility(GONE);
                // Drops the last preview so a stale frame is not shown at the start of the next
                // drag.
                mIvVideoThumbnail.setImageBitmap(null);
                mTvSeekTime.setVisibility(GONE);
                enableSubtitles(true);
                seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.layer_list_immersive_seekbar_gray));
                seekBar.setThumb(getResources().getDrawable(R.drawable.shape_immersive_progress_thumb_gray));
                // Re-syncs the normal list with the released position, because it stayed hidden
                // and unmatched while the drag lasted.
                matchNormalVideoSegment(seekBar.getProgress());
            }
        });

    }

    /**
     * Empty hooks for subclasses, each called first from the matching seek-bar listener method.
     */
    public void onSeekBarProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onSeekBarStartTrackingTouch(SeekBar seekBar) {
    }

    public void onSeekBarStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 普通播放时匹配微视匹配项
     */
    @SuppressLint("NotifyDataSetChanged")
    final void matchNormalVideoSegment(int timeMs) {
        // Finds the last segment whose start time is at or before timeMs, e.g. starts 0, 5000 and
        // 12000 with timeMs 7000 give index 1; the scan expects start times in ascending order.
        if (mVideoSegmentInfoList == null || mVideoSegmentInfoList.isEmpty() || mNormalVideoSegmentAdapter == null) {
            return;
        }
        int match = -1;
        for (int i = 0; i < mVideoSegmentInfoList.size(); i++) {
            if (timeMs >= mVideoSegmentInfoList.get(i).getStartTime()) {
                match = i;
            }
        }
        // If every segment starts after timeMs, e.g. the first starts at 3000 and timeMs is 1000,
        // the first segment is chosen, so a non-empty list always yields an index of at least 0.
        if (match < 0) {
            if (timeMs < mVideoSegmentInfoList.get(0).getStartTime()) {
                match = 0;
            }
        }
        mNormalVideoSegmentAdapter.setSelectedIndex(match);
        if (match >= 0) {
            if (mLastNormalMatchIndex != match) {
                // Scrolling only when the list is idle keeps it from fighting a user drag; the
                // index is still stored below, so a scroll skipped here is not retried until the
                // match moves to another segment.
                if (mNormalRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    mNormalRecyclerView.smoothScrollToPosition(match);
                    mNormalVideoSegmentAdapter.notifyDataSetChanged();
                }
            }
        }
        mLastNormalMatchIndex = match;
    }

    /**
     * 播放时拖动时匹配微视匹配项
     */
    @SuppressLint("NotifyDataSetChanged")
    final void matchSeekVideoSegment(int timeMs) {
        // Same matching rule as matchNormalVideoSegment, applied to the thumb position during a
        // drag.
        if (mVideoSegmentInfoList == null || mVideoSegmentInfoList.isEmpty() || mVideoSeekSegmentAdapter == null) {
            return;
        }
        int match = -1;
        for (int i = 0; i < mVideoSegmentInfoList.size(); i++) {
            if (timeMs >= mVideoSegmentInfoList.get(i).getStartTime()) {
                match = i;
            }
        }
        if (match < 0) {
            if (timeMs < mVideoSegmentInfoList.get(0).getStartTime()) {
                match = 0;
            }
        }
        mVideoSeekSegmentAdapter.setSelectedIndex(match);
        if (match >= 0) {
            if (mLastSeekMatchIndex != match) {
                int finalMatch = match;
                // Scrolling and refreshing are posted to the view's message queue rather than run
                // inside the seek-bar callback; the list ignores touches, so no scroll-state check
                // is made.
                post(() -> {
                    mSeekRecyclerView.smoothScrollToPosition(finalMatch);
                    mVideoSeekSegmentAdapter.notifyDataSetChanged();
                });
            }
        }
        mLastSeekMatchIndex = match;
    }

    @Override
    public void onClick(View v) {
        IVideoPlayerControl videoPlayerControl = getVideoPlayerControl();
        if (videoPlayerControl == null) {
            Logger5.warn(TAG, "onClick null == videoPlayerControl");
            return;
        }

        int id = v.getId();
        // The play icon only starts playback when paused, while a tap anywhere else in the
        // controller area toggles between pause and play.
        if (id == R.id.iv_play) {
            if(!videoPlayerControl.isPlaying()){
                videoPlayerControl.start();
                Context context = getContext();
                if (context instanceof UTBaseContext) {
                    BusinessTrackInterface.getInstance().trackContextClick((UTBaseContext) context, "click_unpause", null,
                            mTrackArgsMap, false);
                } else {
                    Logger5.error(TAG, "!(context instanceof UTBaseContext)");
                    return;
                }
            }
        } else if (id == R.id.fl_controller_view) {
            if(videoPlayerControl.isPlaying()){
                videoPlayerControl.pause();
                Context context = getContext();
                if (context instanceof UTBaseContext) {
                    BusinessTrackInterface.getInstance().trackContextClick((UTBaseContext) context, "click_pause", null,
                            mTrackArgsMap, false);
                } else {
                    Logger5.error(TAG, "!(context instanceof UTBaseContext)");
                    return;
                }
            }else {
                videoPlayerControl.start();
                Context context = getContext();
                if (context instanceof UTBaseContext) {
                    BusinessTrackInterface.getInstance().trackContextClick((UTBaseContext) context, "click_unpause", null,
                            mTrackArgsMap, false);
                } else {
                    Logger5.error(TAG, "!(context instanceof UTBaseContext)");
                    return;
                }
            }
        }
    }

    @Override
    public void onMediaRecycled() {
        super.onMediaRecycled();
        // The thumb and the frame getter are reset; clearing the getter makes the next drag build
        // a new one for whatever video is then cached.
        mSegmentMarkSeekBar.setProgress(0);
        if (mVideoThumbnailGetter != null) {
            mVideoThumbnailGetter.release();
            mVideoThumbnailGetter = null;
        }
    }

    @Override
    public void onVideoPause() {
        super.onVideoPause();
        // While the user is dragging, a pause does not show the play icon over the seek views.
        if (!mIsSeeking) {
            mIvPlay.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onVideoPlay() {
        super.onVideoPlay();
        mIvPlay.setVisibility(GONE);
    }

    @Override
    public void onVideoProgress(int currentPosition, int duration, float percent) {
        super.onVideoProgress(currentPosition, duration, percent);
        // A duration of zero or less is ignored, so the seek-bar max is never set to a
        // non-positive value.
        if (duration <= 0) {
            return;
        }
        // setMax is only called when the duration changes, not on every progress tick.
        if (mSegmentMarkSeekBar.getMax() != duration) {
            mSegmentMarkSeekBar.setMax(duration);
        }
        if (!mIsSeeking) {
            mSegmentMarkSeekBar.setProgress(currentPosition);
        }
        // Segment matching still runs while seeking, keeping the normal list's selection current
        // for when it is shown again.
        matchNormalVideoSegment(currentPosition);
    }

    @Override
    public void onVideoRelease() {
        super.onVideoRelease();
        mSegmentMarkSeekBar.setProgress(0);
        if (mVideoThumbnailGetter != null) {
            mVideoThumbnailGetter.release();
            mVideoThumbnailGetter = null;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        super.onVideoSizeChanged(width, height);
        // Only positive sizes reach setVideoSize, which checks them again itself.
        if (width > 0 && height > 0) {
            setVideoSize(width, height);
        }
    }

    @Override
    public void onVideoStart() {
        super.onVideoStart();
        mIvPlay.setVisibility(GONE);
    }

    public void setVideoSegmentInfo(@Nullable List<VideoSegmentInfo> videoSegmentInfoList) {
        // The list is stored before any matching so that the call at the end works on the new
        // data.
        mVideoSegmentInfoList = videoSegmentInfoList;

        mSegmentMarkSeekBar.setVideoSegmentInfo(videoSegmentInfoList);
        // With no segments both lists lose their adapters, the seek list is hidden and the time
        // row gets 10dp top padding instead.
        if (videoSegmentInfoList == null || videoSegmentInfoList.isEmpty()) {
            mNormalRecyclerView.setAdapter(null);
            mSeekRecyclerView.setAdapter(null);
            mSeekRecyclerView.setVisibility(GONE);
            mLlTime.setPaddingRelative(0, DensityUtil.dp2px(getContext(), 10f), 0, 0);
        } else {
            // New adapters are built on every call, each given the current mTrackArgsMap.
            mNormalVideoSegmentAdapter = new VideoSegmentAdapter(getContext(), videoSegmentInfoList, mTrackArgsMap);
            mNormalRecyclerView.setAdapter(mNormalVideoSegmentAdapter);

            mLlTime.setPaddingRelative(0, 0, 0, 0);
            mSeekRecyclerView.setVisibility(VISIBLE);
            mVideoSeekSegmentAdapter = new VideoSeekSegmentAdapter(videoSegmentInfoList, mTrackArgsMap);
            mSeekRecyclerView.setAdapter(mVideoSeekSegmentAdapter);
        }
        // Highlights the segment for time 0, which is the first segment under the fallback rule.
        matchNormalVideoSegment(0);
    }

    /**
     * 根据视频宽高比调整缩略图容器尺寸
     *
     * @param width  视频宽度
     * @param height 视频高度
     */
    public void setVideoSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = mFlVideoThumbnailContainer.getLayoutParams();
        if (layoutParams != null && width > 0 && height > 0) {
            // Landscape: width is fixed to the thumbnail size and height follows the ratio, e.g.
            // 1920x1080 with a size of 160 gives 160x90; square and portrait videos fix the height
            // instead, e.g. 720x1280 gives 90x160.
            if (width > height) {
                layoutParams.width = (int) getResources().getDimension(R.dimen.video_thumbnail_size);
                // Multiplying by 1f first keeps the calculation in float, so the product cannot
                // overflow an int and the division is not truncated before the final cast.
                layoutParams.height = (int) (1f * layoutParams.width * height / width);
            } else {
                layoutParams.height = (int) getResources().getDimension(R.dimen.video_thumbnail_size);
                layoutParams.width = (int) (1f * layoutParams.height * width / height);
            }
            mFlVideoThumbnailContainer.setLayoutParams(layoutParams);
        }
    }
}
