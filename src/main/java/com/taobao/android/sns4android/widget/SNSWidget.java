/*
 * Shows up to five quick-login slots, each with an icon, a label and a clickable container found
 * by ids built from the slot number. The constructor reads the displayCount, isDisplayFirst and
 * title attributes. It then takes every login channel except mobile and email and hands them to
 * setChannels, which fills the slots in order and records the shown channels in renderedChannels.
 * Each slot's tag is its index in that list. onClick uses the tag to pick the channel and routes
 * it either to the OAuth listener as an SNS platform or to the local-channel listener. setChannels
 * replays bindLoginTracking each time.
 */
package com.taobao.android.sns4android.widget;

import android.alibaba.member.login.LoginChannel;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galnetra.android.app.R;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.utils.ResourceUtil;
import com.taobao.android.sns4android.OauthOnClickListener;
import com.taobao.android.sns4android.SNSPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClickThrottle;
import unnamed.LoginChannels;
import unnamed.LoginTracker;
import unnamed.UtTrackManager;

/**
 * 注册/登录时的快捷登录组件
 * 支持选中第一个
 *
 */
public class SNSWidget extends LinearLayout implements View.OnClickListener {

    private static final int MAX_SLOT_COUNT = 5;

    private static final String TAG = "login.snsSet";

    private int displayCount = 3;

    private boolean displayFirstItem = true;

    protected TextView mTextView;

    protected ImageView[] oauthIconViews;

    protected OauthOnClickListener mOauthListener;
    private OnLocalChannelClickListener mLocalChannelListener;

    /**
     * Held weakly so the widget does not keep the fragment alive; an empty reference means onClick
     * reports clicks itself.
     */
    private WeakReference<Fragment> trackingOwner = new WeakReference<>(null);

    /**
     * Channels in slot order: index i sits in slot i+1 and is the tag on that slot's container.
     */
    private final List<LoginChannel> renderedChannels = new ArrayList<>();

    public interface OnLocalChannelClickListener {
        void onLocalChannelClick(View view, LoginChannel channel);
    }

    public SNSWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (displayCount < 1) {
            TLogAdapter.e(TAG, "invalid oauth count!!!");
            return;
        }
        LayoutInflater.from(context).inflate(R.layout.aliuser_oauth, this, true);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SNSWidget);
        displayCount = typedArray.getInt(R.styleable.SNSWidget_displayCount, 3);
        displayFirstItem = typedArray.getBoolean(R.styleable.SNSWidget_isDisplayFirst, true);
        String hintTitle = typedArray.getString(R.styleable.SNSWidget_title);

        typedArray.recycle();

        mTextView = findViewById(R.id.aliuser_sns_hint_title);

        if (!TextUtils.isEmpty(hintTitle)) {
            mTextView.setText(hintTitle);
        }

        // With isDisplayFirst false, the first remaining channel is dropped, so slot 1 shows what
        // would have been the second.
        List<LoginChannel> channels = LoginChannels.getChannelsExcept(LoginChannel.MOBILE, LoginChannel.EMAIL);
        if (!displayFirstItem && !channels.isEmpty()) {
            channels.remove(0);
        }
        setChannels(channels);
    }

    /**
     * Hides every slot container so that a shorter new channel list leaves none of the earlier
     * slots showing; missing ids are skipped.
     */
    private void hideAllSlots() {
        for (int slotIndex = 1; slotIndex <= MAX_SLOT_COUNT; slotIndex++) {
            View layoutView = findViewById(ResourceUtil.getViewId("aliuser_oauth_" + slotIndex + "_layout"));
            if (layoutView != null) {
                layoutView.setVisibility(GONE);
            }
        }
    }

    /**
     * A null owner is ignored and the previous one is kept. The slot number is index+1, as in
     * setChannels; SNS channels get a sns_btn_ prefix on their tracking name while the raw key is
     * passed too.
     */
    public void bindLoginTracking(Fragment owner) {
        if (owner == null) {
            return;
        }
        trackingOwner = new WeakReference<>(owner);
        for (int index = 0; index < renderedChannels.size(); index++) {
            LoginChannel channel = renderedChannels.get(index);
            View layoutView = findViewById(ResourceUtil.getViewId("aliuser_oauth_" + (index + 1) + "_layout"));
            LoginTracker.bindControlTracking(owner, layoutView, channel.isSns() ? "sns_btn_" + channel.getKey() : channel.getKey(), channel.getKey());
        }
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public ImageView[] getOauthIconViews() {
        return oauthIconViews;
    }

    public String[] getOauthPlatformNames() {
        String[] names = new String[renderedChannels.size()];
        for (int index = 0; index < renderedChannels.size(); index++) {
            names[index] = renderedChannels.get(index).getKey();
        }
        return names;
    }

    public boolean isDisplayFirstItem() {
        return displayFirstItem;
    }

    @Override
    public void onClick(View v) {
        Object channelIndexTag = v.getTag();
        // Views without an Integer tag, or with a tag outside renderedChannels, are ignored.
        if (!(channelIndexTag instanceof Integer)) {
            return;
        }
        int channelIndex = (Integer) channelIndexTag;
        if (channelIndex < 0 || channelIndex >= renderedChannels.size()) {
            return;
        }
        LoginChannel channel = renderedChannels.get(channelIndex);
        // The throttle key sns_widget_sign_in is shared by every slot, so one 500 ms window covers
        // taps on any of them.
        if (ClickThrottle.isThrottled("sns_widget_sign_in", 500L)) {
            return;
        }
        // Without a bound fragment the click is reported here; with one, nothing is sent here and
        // only non-SNS slots have their view exposure reset.
        if (trackingOwner.get() == null) {
            UtTrackManager.INSTANCE.trackClick(channel.isSns() ? "sns_btn_" + channel.getKey() : channel.getKey(), null);
        } else if (!channel.isSns()) {
            LoginTracker.resetViewExposure(v);
        }
        if (channel.isSns()) {
            // An SNS channel with no matching platform, or with no OAuth listener set, makes the
            // click do nothing.
            SNSPlatform platform = channel.toSnsPlatform();
            if (platform != null && mOauthListener != null) {
                mOauthListener.onClick(v, platform);
            }
        } else if (mLocalChannelListener != null) {
            mLocalChannelListener.onLocalChannelClick(v, channel);
        }
    }

    public void setChannels(List<LoginChannel> channels) {
        renderedChannels.clear();
        try {
            hideAllSlots();
            if (channels == null || channels.isEmpty()) {
                oauthIconViews = new ImageView[0];
                return;
            }
            // The count is capped by the list size, displayCount and the five slots: seven
            // channels with displayCount 3 give three. Null entries still use up this count, so
            // [A, null, B, C] with displayCount 3 shows only A and B.
            int maxCount = Math.min(Math.min(channels.size(), displayCount), MAX_SLOT_COUNT);
            List<ImageView> renderedIcons = new ArrayList<>(maxCount);
            for (int slotCursor = 0; slotCursor < maxCount; slotCursor++) {
                LoginChannel channel = channels.get(slotCursor);
                if (channel == null) {
                    continue;
                }
                // The slot number follows how many channels were placed, not the cursor, so
                // skipped entries leave no gaps.
                int slotIndex = renderedChannels.size() + 1;
                ImageView iconView = findViewById(ResourceUtil.getViewId("aliuser_oauth_" + slotIndex));
                View slotView = findViewById(ResourceUtil.getViewId("aliuser_oauth_" + slotIndex + "_layout"));
                if (iconView == null || slotView == null) {
                    continue;
                }
                iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), channel.getIconRes(false)));
                ((TextView) findViewById(ResourceUtil.getViewId("aliuser_oauth_" + slotIndex + "_text"))).setText(channel.getTextRes());
                slotView.setVisibility(VISIBLE);
                slotView.setOnClickListener(this);
                // The tag is set before the add, so it equals this channel's index in
                // renderedChannels.
                slotView.setTag(renderedChannels.size());
                renderedChannels.add(channel);
                renderedIcons.add(iconView);
            }
            oauthIconViews = renderedIcons.toArray(new ImageView[0]);
            // Re-attaches tracking to the new slots for the fragment bound earlier, if it is still
            // alive; otherwise bindLoginTracking returns at once.
            bindLoginTracking(trackingOwner.get());
        } catch (Throwable ignore) {
        }
    }

    public void setHintVisible(int visible) {
        if (this.mTextView != null) {
            this.mTextView.setVisibility(visible);
        }
    }

    public void setLocalChannelListener(OnLocalChannelClickListener mLocalChannelListener) {
        this.mLocalChannelListener = mLocalChannelListener;
    }

    public void setOauthListener(OauthOnClickListener mOauthListener) {
        this.mOauthListener = mOauthListener;
    }

    /**
     * Clips a view to the oval filling its current bounds; the size is read on each call, so one
     * instance can serve many views.
     */
    public static class OutlineHolder {
        public static final ViewOutlineProvider OVAL_OUTLINE = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        };
    }
}
