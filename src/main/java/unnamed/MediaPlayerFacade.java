/*
 * Puts one API in front of one of two playback back ends, chosen once by the constructor flag: a
 * TaoLiveVideoView set up from a TaoLiveVideoViewConfig, or a MediaPlayCenter that reports its
 * lifecycle back to this object. Most methods branch on useTaoLiveView, or test mediaPlayCenter
 * for null, and forward to whichever back end exists. On the view path some settings write fields
 * of the config object that the constructor handed to the view. On the MediaPlayCenter path,
 * listeners added here go into lazily created lists, and the IMediaPlayLifecycleListener callbacks
 * at the end fan each event out to them and then to the single lifecycleListener.
 * setInterfacePrefix has to run before setupPlayer for the prefix to reach either back end.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.taobao.adapter.ConfigAdapter;
import com.taobao.adapter.FirstRenderAdapter;
import com.taobao.adapter.LogAdapter;
import com.taobao.media.MediaAdapteManager;
import com.taobao.media.MediaDeviceUtils;
import com.taobao.mediaplay.MediaPlayCenter;
import com.taobao.mediaplay.MediaPlayScreenType;
import com.taobao.mediaplay.common.ITBVideoSourceAdapter;
import com.taobao.mediaplay.model.MediaLiveInfo;
import com.taobao.mediaplay.model.MediaLiveWarmupConfig;
import com.taobao.mediaplay.model.PlayerQualityItem;
import com.taobao.mediaplay.model.QualityLiveItem;
import com.taobao.mediaplay.model.TBLiveMSGInfo;
import com.taobao.mediaplay.player.IMediaLoopCompleteListener;
import com.taobao.mediaplay.player.IMediaPlayLifecycleListener;
import com.taobao.mediaplay.player.IMediaSwitchListener;
import com.taobao.mediaplay.player.MediaAspectRatio;
import com.taobao.taobaoavsdk.util.AndroidUtils;
import com.taobao.taobaoavsdk.widget.media.TaoLiveVideoView;
import com.taobao.taobaoavsdk.widget.media.TaoLiveVideoViewConfig;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayerFacade implements IMediaPlayLifecycleListener {

    /**
     * Fixed at construction. The constructor creates only one of taoLiveVideoView and
     * mediaPlayCenter, so every method guarded by mediaPlayCenter != null does nothing on the view
     * path.
     */
    public final boolean useTaoLiveView;
    public MediaPlayCenter mediaPlayCenter;
    public TaoLiveVideoView taoLiveVideoView;

    /**
     * Read only by setupPlayer. When it is null or empty the view gets no interface call and the
     * center gets DEFAULT_INTERFACE alone. Otherwise the center gets the prefix joined with a dot,
     * so "foo" becomes "foo.avproxy".
     */
    public String interfacePrefix;
    public static final String DEFAULT_INTERFACE = "avproxy";
    /**
     * Written only by updateLiveMediaInfo on the view path and returned by getMediaPlayUrl there.
     * setVideoPath does not touch it, so it stays null until updateLiveMediaInfo runs.
     */
    public String mediaUrl;
    // listeners dispatched on the MediaPlayCenter path
    public List<IMediaPlayer.OnCompletionListener> completionListeners;
    public List<IMediaPlayer.OnErrorListener> errorListeners;
    public List<IMediaPlayer.OnInfoListener> infoListeners;
    public List<IMediaPlayer.OnPreparedListener> preparedListeners;
    /**
     * onMediaStart and onMediaPlay both notify the start listeners, onMediaPause notifies the
     * pause listeners, and both kinds receive null as their argument.
     */
    public List<TaoLiveVideoView.OnStartListener> startListeners;
    public List<TaoLiveVideoView.OnPauseListener> pauseListeners;

    /**
     * A single slot that setLifecycleListener replaces. The callbacks below notify it after the
     * list listeners, and only MediaPlayCenter calls them, so on the view path it never fires.
     */
    public IMediaPlayLifecycleListener lifecycleListener;

    /**
     * Null on the MediaPlayCenter path. View-path setters write into this object, which was passed
     * to the view's initConfig in the constructor.
     */
    public TaoLiveVideoViewConfig taoLiveConfig;

    /**
     * On the view path this builds the config from bizName and hands it to the view. On the center
     * path it sets center-crop scaling, uses bizName as the business id, turns off the play
     * control view, picks the "MediaLive" config group and hides the controller.
     */
    public MediaPlayerFacade(Context context, boolean useTaoLiveView, String bizName) {
        this.useTaoLiveView = useTaoLiveView;
        if (this.useTaoLiveView) {
            taoLiveVideoView = new TaoLiveVideoView(context);
            taoLiveConfig = new TaoLiveVideoViewConfig(bizName);
            taoLiveVideoView.initConfig(taoLiveConfig);

        } else {
            mediaPlayCenter = new MediaPlayCenter(context);
            mediaPlayCenter.setMediaAspectRatio(MediaAspectRatio.DW_CENTER_CROP);
            mediaPlayCenter.setBusinessId(bizName);
            mediaPlayCenter.setNeedPlayControlView(false);
            mediaPlayCenter.setConfigGroup("MediaLive");
            mediaPlayCenter.hideController();
            // Without this registration the callbacks below never run, and listeners added on this
            // path would sit in their lists unused.
            mediaPlayCenter.setMediaLifecycleListener(this);
        }
    }


    /**
     * On the view path the value lands in mScenarioType of the shared config; on the center path
     * it goes to the center's own setter.
     */
    public void setScenarioType(int scenarioType) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mScenarioType = scenarioType;
        } else {
            mediaPlayCenter.setScenarioType(scenarioType);
        }
    }

    /**
     * Applies only to the view config. The center path has no device-level setting here, so the
     * call is ignored there.
     */
    public void setDeviceLevel(String deviceLevel) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mDeviceLevel = deviceLevel;
        }
    }

    public void setLiveDefinitionAutoSwitch(boolean liveDefinitionAutoSwitch) {
        if (mediaPlayCenter != null)
            mediaPlayCenter.setLiveDefinitionAutoSwitch(liveDefinitionAutoSwitch);
    }

    /**
     * The center is checked first and returns early, so the config field is written only when
     * there is no center and the view path is active.
     */
    public void setPlayScenes(String scenes) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setPlayScenes(scenes);
            return;
        }
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mPlayScenes = scenes;
        }
    }

    /**
     * Only the view offers a first-render timestamp hook; on the center path the call does
     * nothing.
     */
    public void setFirstRenderTime() {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setFirstRenderTime();
        }
    }

    /**
     * On the view path no setup call is made here; only the optional interface name is applied. On
     * the center path the interface name is set before setup() runs.
     */
    public void setupPlayer() {
        if (this.useTaoLiveView) {
            if (!TextUtils.isEmpty(interfacePrefix)) {
                this.taoLiveVideoView.setUsingInterface(interfacePrefix);
            }
        } else {
            if (TextUtils.isEmpty(interfacePrefix)) {
                this.mediaPlayCenter.setUsingInterface(DEFAULT_INTERFACE);
            } else {
                // With interfacePrefix "live" the center is given "live.avproxy".
                this.mediaPlayCenter.setUsingInterface(interfacePrefix + "." + DEFAULT_INTERFACE);
            }
            this.mediaPlayCenter.setup();
        }
    }


    /**
     * Both back ends accept the same TaoLiveVideoView.SurfaceListener type, so the listener is
     * passed through unchanged.
     */
    public void setSurfaceListener(TaoLiveVideoView.SurfaceListener surfaceListener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setSurfaceListener(surfaceListener);
        } else {
            this.mediaPlayCenter.setSurfaceListener(surfaceListener);
        }
    }


    /**
     * Only stores the prefix. Nothing is applied until setupPlayer reads it, so calling this after
     * setupPlayer has no effect on a player that is already set up.
     */
    public void setInterfacePrefix(String interfacePrefix) {
        this.interfacePrefix = interfacePrefix;
    }

    /**
     * The loop-complete and switch listeners exist only on MediaPlayCenter and are dropped on the
     * view path.
     */
    public void setMediaLoopCompleteListener(IMediaLoopCompleteListener mediaLoopCompleteListener) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setMediaLoopCompleteListener(mediaLoopCompleteListener);
        }
    }

    public void setIMediaSwitchListener(IMediaSwitchListener mediaSwitchListener) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setIMediaSwitchListener(mediaSwitchListener);
        }
    }

    //setters
    public void setPlayerType(int playerType) {
        // mPlayerType is read again by checkH265HardwareDecode, which considers hardware H.265
        // only when it equals 1.
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mPlayerType = playerType;
        } else {
            this.mediaPlayCenter.setPlayerType(playerType);
        }
    }

    /**
     * The setters from here through setVideoToken are center-only; on the view path they silently
     * do nothing.
     */
    public void setAudioOnly(boolean b) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setAudioOnly(b);
        }
    }

    public void setMediaSource(String source) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setMediaSource(source);
        }
    }

    /**
     * Returns null on the view path, so callers must handle a missing definition.
     */
    public PlayerQualityItem getCurrentDefinition() {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.getCurrentDefinition();
        }
        return null;
    }

    public void setStartPos(int seekTo) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setStartPos(seekTo);
        }
    }

    /**
     * A view with a surface view receives the full geometry. A view without one receives only
     * renderType. The center never receives renderType; it gets the surface flag and the geometry
     * instead.
     */
    public void setRenderType(boolean useSurfaceView, int renderType, int widthRatio, int heightRatio, int rotationDegree) {
        if (this.useTaoLiveView) {
            if (useSurfaceView) {
                taoLiveVideoView.setRenderType(renderType, widthRatio, heightRatio, rotationDegree);
            } else {
                taoLiveVideoView.setRenderType(renderType);
            }
        } else {
            mediaPlayCenter.setRenderType(useSurfaceView, widthRatio, heightRatio, rotationDegree);
        }
    }

    public void setConnectTimeout(int connectTimeout) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setConnectTimeout(connectTimeout);
        }
    }

    public void setSeamlessSwitchUrl(String switchUrl) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setSeamlessSwitchUrl(switchUrl);
        }
    }

    public void setSeamlessSwitchOption(boolean needSmoothTransToHigher, int switchToHigherThreshHold, boolean needSmoothTransToLower) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setSeamlessSwitchOption(needSmoothTransToHigher, switchToHigherThreshHold,
                    needSmoothTransToLower);
        }
    }

    public void setVideoToken(String videoToken) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setVideoToken(videoToken);
        }
    }

    /**
     * 自动降分辨率
     */
    public void setAutoDegradedWhenError(boolean autoDegradedWhenError) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setAutoDegradedWhenError(autoDegradedWhenError);
        }
    }

    /**
     * canSwitchHigher and canSwitchLower report false on the view path, which callers cannot tell
     * apart from having no higher or lower quality on the center.
     */
    public boolean canSwitchHigher() {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.canSwitchHigher();
        }
        return false;
    }

    public boolean canSwitchLower() {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.canSwitchLower();
        }
        return false;
    }

    public void switchHigher(boolean isSmoothSwitch) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.switchHigher(isSmoothSwitch);
        }
    }

    public void switchLower(boolean isSmoothSwitch) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.switchLower(isSmoothSwitch);
        }
    }

    public void stopSwitch() {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.stopSwitch();
        }
    }

    public void seamlessSwitchStream(boolean isSmoothSwitch) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.seamlessSwitchStream(isSmoothSwitch);
        }
    }

    /**
     * addVFPlugin and removeVFPlugin return false on the view path as well as when the center
     * rejects the StatefulRecord.
     */
    public boolean addVFPlugin(StatefulRecord filter) {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.addVFPlugin(filter);
        }
        return false;
    }

    /**
     * detach and reattach exist only on the center; a view-path player is never detached here.
     */
    public void detach() {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.detach();
        }
    }

    public void reattach(Context context) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.reattach(context);
        }
    }

    public boolean removeVFPlugin(StatefulRecord filter) {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.removeVFPlugin(filter);
        }
        return false;
    }

    /**
     * Center-only, whereas addPlayExpUtParams below covers both paths.
     */
    public void addCustomParams(HashMap<String, String> hashMap) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.addCustomParams(hashMap);
        }
    }

    /**
     * On the view path the map is stored as the config field, so each call replaces the previous
     * map instead of merging into it.
     */
    public void addPlayExpUtParams(HashMap<String, String> playExpUtParams) {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.addPlayExpUtParams(playExpUtParams);
        } else {
            this.taoLiveConfig.mPlayExpUtParams = playExpUtParams;
        }
    }

    /**
     * Returns false on the view path without trying a switch.
     */
    public boolean switchToNewDefinition(int alias, String url) {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.switchToNewDefinition(alias, url);
        }
        return false;
    }

    /**
     * getPlayToken and getVideoToken return an empty string rather than null on the view path.
     */
    public String getPlayToken() {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.getPlayToken();
        }
        return "";
    }

    public String getVideoToken() {
        if (mediaPlayCenter != null) {
            return mediaPlayCenter.getVideoToken();
        }
        return "";
    }

    /**
     * A null header map is ignored, so an earlier header cannot be cleared by passing null.
     */
    public void setRequestHeader(Map<String, String> header) {
        if (mediaPlayCenter != null && header != null) {
            mediaPlayCenter.setRequestHeader(header);
        }
    }

    public void setReadTimeout(int readTimeout) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setReadTimeout(readTimeout);
        }
    }

    public void hideController() {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.hideController();
        }
    }

    public void showController() {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.showController();
        }
    }

    /**
     * Null or empty maps are skipped before reaching the center.
     */
    public void callWithMsg(Map<String, String> msg) {
        if (mediaPlayCenter != null && msg != null && !msg.isEmpty()) {
            this.mediaPlayCenter.callWithMsg(msg);
        }
    }

    /**
     * Returns null for a null or empty map and on the view path, so callers must check before
     * reading the result.
     */
    public HashMap<String, String> callWithMsgAndResult(Map<String, String> msg) {
        if (mediaPlayCenter != null && msg != null && !msg.isEmpty()) {
            return this.mediaPlayCenter.callWithMsgAndResult(msg);
        }
        return null;
    }

    public void setMediaInfoParams(JSONObject params) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setMediaInfoParams(params);
        }
    }

    /**
     * audioOn and audioOff reach only the center; on the view path, setMuted or setVolume is the
     * way to change audio.
     */
    public void audioOn() {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.audioOn();
        }
    }

    public void audioOff() {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.audioOff();
        }
    }

    public void setShowNoWifiToast(boolean showNoWifiToast) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mbShowNoWifiToast = showNoWifiToast;
        } else {
            mediaPlayCenter.setShowNoWifiToast(showNoWifiToast);
        }
    }

    /**
     * The view takes a left and a right volume, and both get the same value.
     */
    public void setVolume(float volume) {
        if (this.useTaoLiveView) {
            if (this.taoLiveVideoView != null)
                this.taoLiveVideoView.setVolume(volume, volume);
        } else {
            if (mediaPlayCenter != null)
                this.mediaPlayCenter.setVolume(volume);
        }
    }

    /**
     * On the view path the listener is dropped, so focus changes are not reported through this
     * facade.
     */
    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.setAudioFocusChangeListener(listener);
        }
    }

    /**
     * Only the view config takes a group; the center keeps the "MediaLive" group from the
     * constructor. This group is also where checkH265HardwareDecode looks up "h265EnableHardware".
     */
    public void setConfigGroup(String configGroup) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mConfigGroup = configGroup;
        }
    }

    /**
     * The view path stores any value, and 0 also sets mDisableH264Reason to 3. The center path
     * acts only on 1, turning hardware AVC on; every other value leaves the center unchanged.
     */
    public void setH264DecoderType(int h264DecoderType) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mDecoderTypeH264 = h264DecoderType;
            if (h264DecoderType == 0) {
                this.taoLiveConfig.mDisableH264Reason = 3;
            }
        } else {
            if (h264DecoderType == 1) {
                mediaPlayCenter.setHardwareAvc(true);
            }
        }
    }

    /**
     * Same pattern as setH264DecoderType, for H.265: 0 sets mDisableH265Reason to 3 on the view
     * path, and 1 enables hardware HEVC on the center path.
     */
    public void setH265DecoderType(int h265DecoderType) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mDecoderTypeH265 = h265DecoderType;
            if (h265DecoderType == 0) {
                this.taoLiveConfig.mDisableH265Reason = 3;
            }
        } else {
            if (h265DecoderType == 1) {
                mediaPlayCenter.setHardwareHevc(true);
            }
        }
    }

    /**
     * Decides from the remote config whether H.265 hardware decoding is used for TBLive playback.
     */
    public final boolean checkH265HardwareDecode() {
        // Returns false at once on the center path, or when no global ConfigAdapter is registered
        // in MediaAdapteManager. The adapter set by setConfigAdapter is not consulted here.
        if (this.useTaoLiveView && this.taoLiveConfig != null) {
            ConfigAdapter configAdapter = MediaAdapteManager.mConfigAdapter;
            if (configAdapter != null) {
                // Both fields are reset before evaluation, so any value set earlier by
                // setH265DecoderType is overwritten whenever an adapter exists, even if the method
                // then returns false.
                this.taoLiveConfig.mDecoderTypeH265 = 0;
                this.taoLiveConfig.mDisableH265Reason = 0;
                // All three conditions must hold: a fixed business id string, mPlayerType equal to
                // 1, and "h265EnableHardware" in mConfigGroup parsing as true, with "false" used
                // when the key is missing.
                if ("TBLive".equals(this.taoLiveConfig.mBusinessId)
                        && this.taoLiveConfig.mPlayerType == 1
                        && AndroidUtils.parseBoolean(configAdapter.getConfig(this.taoLiveConfig.mConfigGroup,
                        "h265EnableHardware", "false"))) {
                    // The CPU name must appear in the whitelist; with the empty default,
                    // acceptance depends on how AndroidUtils.isInList treats an empty list.
                    String whiteList = configAdapter.getConfig("tblive", "h265HardwareDecodeWhiteList", "");
                    if (AndroidUtils.isInList(AndroidUtils.getCPUName(), whiteList)) {
                        // A device whose Build.MODEL is listed here is excluded even when its CPU
                        // is whitelisted.
                        String blackList = configAdapter.getConfig("tblive", "h265HardwareDecodeBlackList", "");
                        if (!AndroidUtils.isInList(Build.MODEL, blackList)) {
                            this.taoLiveConfig.mDecoderTypeH265 = 1;
                            return true;
                        }
                    }
                    // When the lists do not accept the device, the answer comes from
                    // MediaDeviceUtils.isSupportH265 with "h265MaxFreq" (default "1.8"). A true
                    // result on this path leaves mDecoderTypeH265 at 0; only the list path at the
                    // lines above writes 1.
                    if (this.taoLiveConfig.mDecoderTypeH265 != 1) {
                        return MediaDeviceUtils.isSupportH265(configAdapter.getConfig("tblive", "h265MaxFreq",
                                "1.8"));
                    }
                }
            }
        }
        return false;
    }

    /**
     * Center-only; on the view path the business id is the bizName given to the constructor.
     */
    public void setBusinessId(String bizId) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setBusinessId(bizId);
        }
    }

    /**
     * The view receives the id directly rather than through its config, unlike setUserId.
     */
    public void setAccountId(String accountId) {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.setAccountId(accountId);
        } else {
            this.taoLiveVideoView.setAccountId(accountId);
        }
    }

    /**
     * This method null-checks both back ends, unlike most dual-path setters, which assume the
     * selected back end exists.
     */
    public void setFirstRenderAdapter(FirstRenderAdapter firstRenderAdapter) {
        if (this.useTaoLiveView) {
            if (this.taoLiveVideoView != null)
                taoLiveVideoView.setFirstRenderAdapter(firstRenderAdapter);
        } else {
            if (mediaPlayCenter != null)
                this.mediaPlayCenter.setFirstRenderAdapter(firstRenderAdapter);
        }
    }

    /**
     * Center-only; on the view path the call is ignored.
     */
    public void setLowDeviceFirstRender(boolean need) {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.setLowDeviceFirstRender(need);
        }
    }

    public void setRetryTime(int retryTime) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setRetryTime(retryTime);
        }
    }

    public void prepareToFirstFrame() {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.prepareToFirstFrame();
        }
    }

    public void setSeamlessSwitchMode(boolean seamlessSwitchMode) {
    }

    /**
     * Forwarded to whichever back end is active with the same two arguments.
     */
    public void setCoverImg(Drawable coverImg, boolean coverImgScaleType) {
        if (this.useTaoLiveView) {
            taoLiveVideoView.setCoverImg(coverImg, coverImgScaleType);
        } else
            mediaPlayCenter.setCoverImg(coverImg, coverImgScaleType);
    }

    /**
     * Only the view takes a per-instance ConfigAdapter, and checkH265HardwareDecode reads the
     * global one instead.
     */
    public void setConfigAdapter(ConfigAdapter configAdapter) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setConfigAdapter(configAdapter);
        }
    }

    /**
     * 设置用户id
     */
    public void setUserId(String uid) {
        // On the view path the id goes into the config field mUserId rather than to the view.
        if (!this.useTaoLiveView) {
            mediaPlayCenter.setUserId(uid);
        } else {
            this.taoLiveConfig.mUserId = uid;
        }
    }

    /**
     * Only the view accepts a definition string; on the center path, definitions change through
     * changeQuality or switchToNewDefinition.
     */
    public void setVideoDefinition(String mDefinition) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setVideoDefinition(mDefinition);
        }
    }

    public void setLogAdapter(LogAdapter logAdapter) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setLogAdapter(logAdapter);
        } else {
            if (mediaPlayCenter != null) {
                this.mediaPlayCenter.setLogAdapter(logAdapter);
            }
        }
    }

    /**
     * On the view path the biz code is stored as mSubBusinessType in the config.
     */
    public void setBizCode(String bizCode) {
        if (this.useTaoLiveView) {
            this.taoLiveConfig.mSubBusinessType = bizCode;
        } else {
            this.mediaPlayCenter.setBizCode(bizCode);
        }
    }

    /**
     * setH265Enable and the transport flags below (setTransH265, setUseArtp, setUseBfrtc,
     * setUseMiniBfrtc, setUseRtcLive) reach only the center.
     */
    public void setH265Enable(boolean h265Enable) {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.setH265Enable(h265Enable);
        }
    }

    /**
     * The center names this operation mute, and the view names it setMuted.
     */
    public void setMuted(boolean muted) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setMuted(muted);
        } else {
            mediaPlayCenter.mute(muted);
        }
    }

    public void setVideoLoop(boolean loop) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setVideoLoop(loop);
        }
    }

    public void setTransH265(boolean transH265) {
        if (!useTaoLiveView) {
            mediaPlayCenter.setTransH265(transH265);
        }
    }

    public void setUseArtp(boolean useArtp) {
        if (!useTaoLiveView) {
            mediaPlayCenter.setUseArtp(useArtp);
        }
    }

    public void setUseBfrtc(boolean useBfrtc) {
        if (!useTaoLiveView) {
            mediaPlayCenter.setUseBfrtc(useBfrtc);
        }
    }

    public void setUseMiniBfrtc(boolean useMiniBfrtc) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.setUseMiniBfrtc(useMiniBfrtc);
        }
    }

    public void setUseRtcLive(boolean useRtcLive) {
        if (!useTaoLiveView) {
            mediaPlayCenter.setUseRtcLive(useRtcLive);
        }
    }

    public void setPlayRate(float playRate) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setPlayRate(playRate);
        } else {
            mediaPlayCenter.setPlayRate(playRate);
        }
    }

    /**
     * setPropertyFloat and setPlayerPropertyFloat forward identically on both paths, so either
     * name produces the same effect.
     */
    public void setPropertyFloat(int propertyId, float value) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setPropertyFloat(propertyId, value);
        } else {
            mediaPlayCenter.setPropertyFloat(propertyId, value);
        }
    }

    public void setPlayerPropertyFloat(int propertyId, float value) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setPropertyFloat(propertyId, value);
        } else {
            mediaPlayCenter.setPropertyFloat(propertyId, value);
        }
    }

    public void setPropertyLong(int propertyId, long value) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setPropertyLong(propertyId, value);
        } else {
            mediaPlayCenter.setPropertyLong(propertyId, value);
        }
    }

    public void setTBVideoSourceAdapter(ITBVideoSourceAdapter tbVideoSourceAdapter) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.setTBVideoSourceAdapter(tbVideoSourceAdapter);
        }
    }

    /**
     * On the center path the URL goes to setMediaUrl. On neither path is mediaUrl updated, so
     * getMediaPlayUrl on the view path does not reflect this call.
     */
    public void setVideoPath(String url) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setVideoPath(url);
        } else {
            mediaPlayCenter.setMediaUrl(url);
        }
    }

    public void setMediaSourceType(String mediaSource) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setMediaSourceType(mediaSource);
        } else {
            mediaPlayCenter.setMediaSourceType(mediaSource);
        }
    }

    /**
     * The view calls the same id a feed id and receives it through setFeedId.
     */
    public void setMediaId(String liveId) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.setFeedId(liveId);
        } else {
            this.mediaPlayCenter.setMediaId(liveId);
        }
    }

    public void start() {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.start();
        } else {
            this.mediaPlayCenter.start();
        }
    }

    public void pause() {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.pause();
        } else {
            this.mediaPlayCenter.pause();
        }
    }

    /**
     * release reaches both back ends; destroy below reaches only the center.
     */
    public void release() {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.release();
        } else {
            this.mediaPlayCenter.release();
        }
    }

    /**
     * Center-only; the view path has no quality index here.
     */
    public void changeQuality(int quality) {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.changeQuality(quality);
        }
    }

    public void destroy() {
        if (!this.useTaoLiveView) {
            mediaPlayCenter.destroy();
        }
    }

    public void updateUrlList(List<QualityLiveItem> list) {
        if (mediaPlayCenter != null) {
            this.mediaPlayCenter.updateUrlList(list);
        }
    }

    /**
     * A null info object is ignored rather than passed on, and the view path ignores the call
     * entirely.
     */
    public void setTBLiveMSGInfo(TBLiveMSGInfo tbLiveMSGInfo) {
        if (!this.useTaoLiveView) {
            if (tbLiveMSGInfo != null) {
                mediaPlayCenter.setTBLiveMSGInfo(tbLiveMSGInfo);
            }
        }
    }


    //listeners
    public void addOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // The view path registers straight with the view. The center path appends to a lazily
        // created list that onMediaPrepared walks. Duplicates are kept, so a listener added twice
        // is called twice, and each remove drops one occurrence.
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.registerOnPreparedListener(listener);
        } else {
            if (preparedListeners == null) {
                preparedListeners = new LinkedList<>();
            }
            preparedListeners.add(listener);
        }
    }

    /**
     * Removing before any add on the center path is harmless, because the list is still null and
     * the call is skipped.
     */
    public void removeOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        if (this.useTaoLiveView)

        {
            this.taoLiveVideoView.unregisterOnPreparedListener(listener);
        } else {
            if (preparedListeners != null) {
                preparedListeners.remove(listener);
            }
        }
    }

    /**
     * Same list pattern as the prepared listeners; the entries are walked by onMediaError.
     */
    public void addOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.registerOnErrorListener(listener);
        } else {
            if (errorListeners == null) {
                errorListeners = new LinkedList<>();
            }
            errorListeners.add(listener);
        }
    }

    public void removeOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        if (this.useTaoLiveView)

        {
            this.taoLiveVideoView.unregisterOnErrorListener(listener);
        } else {
            if (errorListeners != null) {
                errorListeners.remove(listener);
            }
        }
    }

    /**
     * Same pattern; the entries are walked by onMediaInfo.
     */
    public void addOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.registerOnInfoListener(listener);
        } else {
            if (infoListeners == null) {
                infoListeners = new LinkedList<>();
            }
            infoListeners.add(listener);
        }
    }

    public void removeOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.unregisterOnInfoListener(listener);
        } else {
            if (infoListeners != null) {
                infoListeners.remove(listener);
            }
        }
    }

    /**
     * Start listeners on the center path are called from both onMediaStart and onMediaPlay.
     */
    public void addOnStartListener(TaoLiveVideoView.OnStartListener listener) {
        if (this.useTaoLiveView) {
            taoLiveVideoView.registerOnStartListener(listener);
        } else {
            if (startListeners == null) {
                startListeners = new LinkedList<>();
            }
            startListeners.add(listener);
        }
    }

    public void removeOnStartListener(TaoLiveVideoView.OnStartListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.unregisterOnStartListener(listener);
        } else {
            if (startListeners != null) {
                startListeners.remove(listener);
            }
        }
    }

    /**
     * Same pattern; the entries are walked by onMediaPause.
     */
    public void addOnPauseListener(TaoLiveVideoView.OnPauseListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.registerOnPauseListener(listener);
        } else {
            if (pauseListeners == null) {
                pauseListeners = new LinkedList<>();
            }
            pauseListeners.add(listener);
        }
    }

    public void removeOnPauseListener(TaoLiveVideoView.OnPauseListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.unregisterOnPauseListener(listener);
        } else {
            if (pauseListeners != null) {
                pauseListeners.remove(listener);
            }
        }
    }

    /**
     * Same pattern; the entries are walked by onMediaComplete.
     */
    public void addOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.registerOnCompletionListener(listener);
        } else {
            if (completionListeners == null) {
                completionListeners = new LinkedList<IMediaPlayer.OnCompletionListener>();
            }
            completionListeners.add(listener);
        }
    }

    public void removeOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.unregisterOnCompletionListener(listener);

        } else {
            if (completionListeners != null) {
                completionListeners.remove(listener);
            }
        }
    }

    /**
     * Passing null stops forwarding. There is only one slot, so a second caller replaces the
     * first.
     */
    public void setLifecycleListener(IMediaPlayLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    //getters

    public int getBufferPercentage() {
        // Getters that branch on the flag assume the chosen back end exists; the ones that test
        // mediaPlayCenter instead return 0 or null on the view path.
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.getBufferPercentage();
        } else {
            return mediaPlayCenter.getBufferPercentage();
        }
    }

    public int getCurrentPosition() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.getCurrentPosition();
        } else {
            return mediaPlayCenter.getCurrentPosition();
        }
    }

    public int getDuration() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.getDuration();
        } else {
            return mediaPlayCenter.getDuration();
        }
    }

    /**
     * On the view path the facade's own video view is the display, so it is returned directly.
     */
    public View getView() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView;
        } else {
            return mediaPlayCenter.getView();
        }
    }

    /**
     * On the view path this returns the last URL passed to updateLiveMediaInfo, or null if that
     * method was never called.
     */
    public String getMediaPlayUrl() {
        if (this.useTaoLiveView) {
            return this.mediaUrl;
        } else {
            return mediaPlayCenter.getMediaPlayUrl();
        }
    }

    public int getVideoHeight() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.getVideoHeight();
        } else {
            return mediaPlayCenter.getVideoHeight();
        }
    }

    /**
     * Returns 0 on the view path, which callers cannot tell apart from a center state of 0.
     */
    public int getVideoState() {
        if (mediaPlayCenter != null) {
            return this.mediaPlayCenter.getVideoState();
        }
        return 0;
    }

    public int getVideoWidth() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.getVideoWidth();
        } else {
            return mediaPlayCenter.getVideoWidth();
        }
    }

    /**
     * getCurrentFrame, getDefinitionList and getPlayerQos all return null on the view path.
     */
    public Bitmap getCurrentFrame() {
        if (mediaPlayCenter != null) {
            return this.mediaPlayCenter.getCurrentFrame();
        }
        return null;
    }

    public List<PlayerQualityItem> getDefinitionList(boolean usCache) {
        if (mediaPlayCenter != null) {
            return this.mediaPlayCenter.getDefinitionList(usCache);
        }
        return null;
    }

    public Map<String, String> getPlayerQos() {
        if (mediaPlayCenter != null) {
            return this.mediaPlayCenter.getPlayerQos();
        }
        return null;
    }

    public boolean isInPlaybackState() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.isInPlaybackState();
        } else {
            return mediaPlayCenter.isInPlaybackState();
        }
    }

    public boolean isPlaying() {
        if (this.useTaoLiveView) {
            return this.taoLiveVideoView.isPlaying();
        } else {
            return mediaPlayCenter.isPlaying();
        }
    }

    /**
     * The two-argument and three-argument seeks below reach only the center.
     */
    public void seekTo(int mesc) {
        if (this.useTaoLiveView) {
            this.taoLiveVideoView.seekTo(mesc);
        } else {
            mediaPlayCenter.seekTo(mesc);
        }
    }

    public void seekToWithFlag(int mesc, boolean mute) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.seekTo(mesc, mute);
        }
    }

    public void seekTo(int mesc, boolean mute, boolean flag) {
        if (mediaPlayCenter != null) {
            mediaPlayCenter.seekTo(mesc, mute, flag);
        }
    }

    /**
     * On the center path a non-null info wins and videoUrl is ignored. With null info and a
     * non-empty URL, the info is cleared before the URL is set. With both missing, nothing
     * happens.
     */
    public void updateLiveMediaInfo(MediaLiveInfo info, String videoUrl) {
        if (!this.useTaoLiveView) {
            if (null != info) {
                mediaPlayCenter.updateLiveMediaInfoData(info);
                return;
            }
            if (!TextUtils.isEmpty(videoUrl)) {
                mediaPlayCenter.updateLiveMediaInfoData(null);
                mediaPlayCenter.setMediaUrl(videoUrl);
            }
        } else {
            // On the view path the URL is stored and applied even when it is null or empty, unlike
            // on the center path.
            this.mediaUrl = videoUrl;
            this.taoLiveVideoView.setVideoPath(videoUrl);
        }
    }

    /**
     * A null config is replaced with a default MediaLiveWarmupConfig, so warm-up always runs on
     * the center path.
     */
    public void warmupLiveStream(MediaLiveWarmupConfig config) {
        if (mediaPlayCenter != null) {
            if (null != config) {
                mediaPlayCenter.warmupLiveStream(config);
            } else {
                mediaPlayCenter.warmupLiveStream(new MediaLiveWarmupConfig());
            }
        }
    }

    /**
     * On the view path DW_FIT_CENTER maps to 0, DW_CENTER_CROP to 1 and DW_FIT_X_Y to 3. Other
     * constants leave mScaleType unchanged, and a null ratio throws, since switching on a null
     * enum throws NullPointerException.
     */
    public void setMediaAspectRatio(MediaAspectRatio ratio) {
        if (this.useTaoLiveView) {
            switch (ratio) {
                case DW_FIT_CENTER:
                    this.taoLiveConfig.mScaleType = 0;
                    break;
                case DW_CENTER_CROP:
                    this.taoLiveConfig.mScaleType = 1;
                    break;
                case DW_FIT_X_Y:
                    this.taoLiveConfig.mScaleType = 3;
                    break;
            }
        } else {
            this.mediaPlayCenter.setMediaAspectRatio(ratio);
        }
    }

    /**
     * List listeners are called before lifecycleListener, and null entries in the list are
     * skipped.
     */
    @Override
    public void onMediaStart() {
        if (startListeners != null) {
            for (TaoLiveVideoView.OnStartListener listener : startListeners) {
                if (listener != null) {
                    listener.onStart(null);
                }
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaStart();
        }
    }

    /**
     * Notifies the same start listeners as onMediaStart, so a listener sees onStart for both
     * events.
     */
    @Override
    public void onMediaPlay() {
        if (startListeners != null) {
            for (TaoLiveVideoView.OnStartListener listener : startListeners) {
                if (listener != null) {
                    listener.onStart(null);
                }
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaPlay();
        }
    }

    /**
     * needPause is passed only to lifecycleListener; the pause listeners fire whatever its value.
     */
    @Override
    public void onMediaPause(boolean needPause) {
        if (pauseListeners != null) {
            for (TaoLiveVideoView.OnPauseListener listener : pauseListeners) {
                if (listener != null) {
                    listener.onPause(null);
                }
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaPause(needPause);
        }
    }

    /**
     * Completion listeners get null as the player argument, unlike prepared, error and info
     * listeners, which get mp.
     */
    @Override
    public void onMediaComplete() {
        if (this.completionListeners != null) {
            for (IMediaPlayer.OnCompletionListener listener : completionListeners) {
                if (listener != null) {
                    listener.onCompletion(null);
                }
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaComplete();
        }
    }

    /**
     * Seek, close, screen-change and progress events have no list listeners and go only to
     * lifecycleListener.
     */
    @Override
    public void onMediaSeekTo(int position) {
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaSeekTo(position);
        }
    }

    @Override
    public void onMediaClose() {
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaClose();
        }
    }

    @Override
    public void onMediaScreenChanged(MediaPlayScreenType screenType) {
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaScreenChanged(screenType);
        }
    }

    /**
     * Every error listener gets the same mp, what and extra before lifecycleListener does.
     */
    @Override
    public void onMediaError(IMediaPlayer mp, int what, int extra) {
        if (errorListeners != null) {
            for (IMediaPlayer.OnErrorListener listener : errorListeners) {
                listener.onError(mp, what, extra);
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaError(mp, what, extra);
        }
    }

    /**
     * The player from the center is passed through to each prepared listener.
     */
    @Override
    public void onMediaPrepared(IMediaPlayer mp) {
        if (preparedListeners != null) {
            for (IMediaPlayer.OnPreparedListener listener : preparedListeners) {
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaPrepared(mp);
        }
    }

    @Override
    public void onMediaProgressChanged(int position, int duration, int percent) {
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaProgressChanged(position, duration, percent);
        }
    }

    /**
     * All five info arguments are forwarded unchanged, first to the info listeners and then to
     * lifecycleListener.
     */
    @Override
    public void onMediaInfo(IMediaPlayer mp, long what, long extra, long duration,
                            Object payload) {
        if (infoListeners != null) {
            for (IMediaPlayer.OnInfoListener listener : infoListeners) {
                if (listener != null) {
                    listener.onInfo(mp, what, extra, duration, payload);
                }
            }
        }
        if (this.lifecycleListener != null) {
            this.lifecycleListener.onMediaInfo(mp, what, extra, duration, payload);
        }
    }
}
