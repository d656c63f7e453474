/*
 * Builds the chat input bar: a source text box, a translation-result box inflated on demand, a
 * send button, a plus button that opens a panel of plugin views, a floating card area and an AI
 * auto-reply toggle. Typing goes through NormalEditTextWatcher, which shows or hides the send
 * button, reports typing status and asks InputTranslatePresenter to translate. Tapping send passes
 * a pre-send check, and then sendTextMsg turns the box text into plain or @-structured
 * InputContent for ImSendCallback. The flags isKeyboardShowing and isPanelShowing are shared by
 * the keyboard, focus and plus handlers, and updateVisibilityByKeyboard uses them to decide what
 * shows around the box. initBaseInfo has to run before the translation and card-panel paths,
 * because it creates the card info view and the input translate manager that those paths use.
 */
package com.alibaba.hermes.im.control;

import android.Manifest;
import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CommonImagePickerModel;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TypefaceTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnetra.android.app.R;
import com.galnetra.android.input.config.AccioInquirySwitch;
import com.alibaba.android.intl.imbase.chat.event.IMActionScene;
import com.alibaba.android.intl.imbase.chat.event.IMEventCenter;
import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.intl.teldrassil.base.inter.FlutterRouterResponse;
import com.alibaba.fastjson.JSON;
import com.alibaba.hermes.AliSourcingHermesRouteImpl;
import com.alibaba.hermes.im.ChattingActivityV2;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryArrowPopup;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryDialog;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryManager;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryPopupFatigueManager;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryStatus;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryToggleView;
import com.alibaba.hermes.im.control.animation.ChatAnimatorListener;
import com.alibaba.hermes.im.control.reply.ReplyControl;
import com.alibaba.hermes.im.control.reply.ReplyUtils;
import com.alibaba.hermes.im.control.translate.InputTranslateView;
import com.alibaba.hermes.im.control.translate.TranslateManager;
import com.alibaba.hermes.im.control.translate.TranslateManagerFactory;
import com.alibaba.hermes.im.control.translate.model.LanguageModel;
import com.alibaba.hermes.im.control.translate.model.LanguageModelHelper;
import com.alibaba.hermes.im.control.translate.model.TranslateDataWrapper;
import com.alibaba.hermes.im.control.translate.newtips.TranslateTipsManager;
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.fragment.ChattingFragmentV2;
import com.alibaba.hermes.im.fragment.MediaSelectBottomFragment;
import com.alibaba.hermes.im.ui.filechooser.FileChooserActivity;
import com.alibaba.hermes.im.presenter.InputTranslatePresenter;
import com.alibaba.hermes.im.presenter.InputTranslatePresenterImpl;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.hermes.im.service.ImBizProvider;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.LocalizationStyleManager;
import com.alibaba.hermes.im.view.EmojiEditText;
import com.alibaba.hermes.im.view.EmojiSpan;
import com.alibaba.hermes.im.view.EmojiTextView;
import com.alibaba.hermes.im.view.span.AtSpan;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.base.IInputPluginBaseView;
import com.alibaba.im.common.datasource.FileChooserItemDataSource;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.ImSendCallback;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.im.common.model.translate.TranslateMessageExtra;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.ImTrace;
import com.alibaba.im.common.utils.cloud.SendCloudUtils;
import com.alibaba.im.common.utils.videobank.SendVideoBankUtils;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.kpswitch.util.KPSwitchConflictUtil;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;
import com.alibaba.intl.android.kpswitch.widget.KPSwitchPanelFrameLayout;
import com.alibaba.intl.android.picture.widget.SmallLoadableImageView;
import com.alibaba.intl.android.popupwindow.BasePopupWindow;
import com.alibaba.intl.core.compat.EnvironmentCompat;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.model.IMsgStructElement;
import com.alibaba.openatm.openim.model.InputContent;
import com.alibaba.openatm.openim.model.MsgStructContent;
import com.alibaba.openatm.openim.model.MsgStructElementAt;
import com.alibaba.openatm.openim.model.MsgStructElementText;
import com.alibaba.openatm.openim.model.MsgStructElementType;
import com.alibaba.openatm.openim.service.AtDataParserManager;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.AccioDPLToast;
import unnamed.IntervalChecker;
import unnamed.ToastHelper;
import unnamed.FileHelper;
import unnamed.RatePrompt;

/**
 * The view is its own click, key and focus listener for its child views. It is also the viewer
 * that InputTranslatePresenter reports to, a listener for the translate manager's input-state
 * changes, and the reset listener for ReplyControl, so most callbacks below come from those
 * objects rather than from the host screen.
 */
public class InputView3 extends InputView
        implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener,
        InputTranslatePresenter.InputViewer, TranslateManager.InputStateChangeListener, ReplyControl.OnReplyChangedListener {
    private static final String TAG = "InputView3";

    /**
     * MAX_LENGTH is used only to work out the countdown shown in mLengthHint. Once the text
     * reaches NOTIF_LENGTH (3900) characters, the hint shows the characters left; for example,
     * 3950 characters shows "50".
     */
    private static final int MAX_LENGTH = 4000;
    private static final int NOTIF_LENGTH = MAX_LENGTH - 100;
    /**
     * Loaded lazily by onStartTranslate into the inputting indicator that takes the send button's
     * place while a translation runs.
     */
    private static final String GIF_INPUTTING = "asset://hermes_translate_inputting.gif";
    /**
     * Milliseconds without an edit before the typing status is reported as stopped;
     * startInputStatus restarts this timer on every change.
     */
    private static final int TYPING_AUTO_CANCEL_DELAY = 5000;
    /**
     * Static, so all four button animators of every instance share one accelerate interpolator.
     */
    private static final Interpolator mInterpolator = new AccelerateInterpolator();

    /**
     * Created in initAccioInquiryToggle and placed in the quick-action layout; it stays hidden
     * until setConversationInfo or updateVisibilityByKeyboard shows it.
     */
    AccioInquiryToggleView mAccioInquiryToggleView;
    /**
     * Non-null once showAccioInquiryArrowPopup has built the guide popup; that method refuses to
     * build another while this is set.
     */
    AccioInquiryArrowPopup mAccioInquiryArrowPopup;
    /**
     * The constructor's context, cast in several places to ChattingActivityV2, ParentBaseActivity
     * or FragmentActivity to reach the host screen.
     */
    Context mContext;
    private EmojiEditText mInputEdit;
    private CompoundButton mCardBox;
    private ImageView mLongTextExpand, mLongTextDraftIcon;
    private TextView mLengthHint;
    private KPSwitchPanelFrameLayout mPanelFrameLayout;
    private FreeBlockCardView mFloatCardViewBottom;
    private ViewGroup mFloatMainLayoutBottom;
    private ViewStub mFloatCardViewStubBottom;
    private ReplyControl mReplyControl;
    private PopupWindow mPopupWindow;
    private ImageView mSendButton;
    /**
     * Whichever box last gained focus. getUserInputtingEditText uses it to choose which box
     * receives inserted text and simulated deletes.
     */
    private View mLastFocusEditText;

    /**
     * The self ids fill each other lazily: getSelfAliId and getSelfLoginId look one up from the
     * other and cache the result in these fields.
     */
    private String mSelfLoginId;
    private String mSelfAliId;
    private String mConversationId;
    private String mCompanyId;
    private String mFromPage;
    /**
     * Set by createImageOrVideoFile just before the camera is launched, and read back when request
     * 7002 returns to find the captured photo.
     */
    private File mCurrentPhotoFile;


    /**
     * Created in init on the constructing thread's looper. It runs only mTypingStopTask, and
     * destroy removes everything queued on it.
     */
    private Handler mHandler;
    /**
     * Each animator is loaded on first use and then reused, with only its target changed per call.
     */
    private Animator mExpandAnimator;
    private Animator mNarrowAnimator;
    private Animator mLeftXAnimator;
    private Animator mRightXAnimator;
    /**
     * A latch: once set by hideFloatCardViewVisibility or by a reply starting, neither
     * setFloatCardViewVisibility nor updateVisibilityByKeyboard changes the bottom float card
     * layout again.
     */
    private boolean neverDisplayFloatCard = false;
    /**
     * Together with isPanelShowing, this decides in updateVisibilityByKeyboard whether the area
     * above the box counts as occupied.
     */
    private boolean isKeyboardShowing;
    private boolean isPanelShowing;
    /**
     * Set by onStartTranslate and cleared by onEndTranslate or hideInputTranslateView. While it is
     * set and translation is open, the send button is not brought back.
     */
    private boolean mTranslateTaskRunning = false;
    /**
     * Translation counts as open only when this is true and mTranslateInputContainer has been
     * inflated; see hasInputTranslateOpen.
     */
    private boolean mIsInputTranslateOpening = false;
    /**
     * Set by getCharSequence before text is put into a box programmatically, and consumed by
     * checkIfNeedShowAtDialog on the next text change.
     */
    private boolean mSetTextByCode = false;
    /**
     * Set by the boxes' paste listeners and cleared by handleEditTextContentFromPaste, which then
     * re-renders the pasted text.
     */
    private boolean mIsEditTextContentFromPaste;
    /**
     * Keyboard layout listeners keyed by screen orientation, so each orientation keeps one entry
     * and a new put replaces the old one; destroy detaches every stored listener from the decor
     * view.
     */
    private final SparseArray<ViewTreeObserver.OnGlobalLayoutListener> mOnGlobalLayoutMap = new SparseArray<>();
    /**
     * While this AI card frame is visible, setFloatCardViewVisibility ignores requests to make the
     * bottom float card visible.
     */
    private FrameLayout mFloatAiCardFrameLayout;
    private boolean mAccioInquiryEnabled = false;

    /**
     * sendTextMsg compares these two for @-messages: when they are equal, the translated text is
     * reported as not edited. Both are cleared after a successful send.
     */
    @Nullable
    private CharSequence mAtTranslatedContent;
    @Nullable
    private CharSequence mTranslateResultAfterChanged;
    private PageTrackInfo mPageTrackInfo;

    /**
     * These four are null until initInputTranslateViews inflates the translation stub. Code that
     * uses them checks for null first or goes through hasInputTranslateOpen, which requires the
     * container to exist.
     */
    @Nullable
    private View mTranslateInputContainer;
    @Nullable
    private EmojiEditText mTranslateResultEdit;
    @Nullable
    private TextView mTranslateSourceText;
    @Nullable
    private TextView mTranslateTargetText;

    private PresenterChat mPresenterChat;
    private InputTranslatePresenter mInputTranslatePresenter;
    /**
     * Assigned in initBaseInfo; setInputTranslationConfig and initInputLanguagePair call it
     * without a null check, so they depend on initBaseInfo having run.
     */
    private TranslateManager.InputTranslateManager mInputManager;
    private PresenterTranslate mPresenterTranslate;

    private SmallLoadableImageView mInputTranslateGif;
    /**
     * Counts the non-empty translation results shown since the last empty one, and is reported
     * with the Send event when above zero.
     */
    private int mTranslateCount;
    private ImSendCallback mSendCallback;
    private OnInputTranslateListener mOnInputTranslateListener;
    private InputView.OnResizeChangeListener mResizeChangeListener;
    /**
     * Chosen in init: the buyer factory by default, or the seller factory when the bottom input
     * view service exists. Every plugin view it returns is added to the panel.
     */
    private AbstractInputPluginViewFactory mPluginViewFactory;
    /**
     * Hidden whenever the panel or translate area is reported shown through
     * notifyResizeChangeListener(true), and visible otherwise.
     */
    private View mInputBottomSpacer;
    /**
     * When true, the AI toggle is kept hidden, the guide popup is not shown, and the input box is
     * kept unlocked.
     */
    private boolean mHideAiAutoReplyBar = false;

    private OnSendInquiryClickCallback mOnSendInquiryClickCallback;

    public void setOnSendInquiryClickCallback(@Nullable OnSendInquiryClickCallback callback) {
        mOnSendInquiryClickCallback = callback;
    }

    /**
     * Receives the mode of an inquiry request: "im" from the toggle's send-inquiry button, or
     * "imAutoReply" when the toggle is switched on while no task exists.
     */
    public interface OnSendInquiryClickCallback {
        void onSendInquiryClick(String mode);
    }

    /**
     * Each constructor hands off to init, which inflates the layout and wires the listeners. The
     * translation and card-panel parts still wait for initBaseInfo.
     */
    public InputView3(Context context) {
        super(context);
        init(context);
    }

    public InputView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InputView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 在布局完成后绑定键盘监听，并按屏幕方向保存监听器
     */
    private void addGlobalLayoutMap() {
        ((Activity) getContext()).getWindow().getDecorView().post(() -> {
            // Posted to the decor view so that it runs after the view is attached and laid out. If
            // KeyboardUtil.attach throws or returns null, nothing is stored and the keyboard
            // listener for this orientation is left missing.
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = null;
            try {
                onGlobalLayoutListener = KeyboardUtil.attach((Activity) getContext(), mPanelFrameLayout);
            } catch (Exception ignored) {
            }
            if (onGlobalLayoutListener != null) {
                mOnGlobalLayoutMap.put(getOrientation(), onGlobalLayoutListener);
            }
        });
    }

    /**
     * The Configuration orientation value, used only as the key into mOnGlobalLayoutMap.
     */
    private int getOrientation() {
        return getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Only RESULT_OK results are handled. Each request code is acted on in the switch, and
     * afterwards the same result is forwarded to every plugin view. Canceled results reach neither
     * the switch nor the plugins.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onActivityResult requestCode=" + requestCode);
            }
            boolean isOri;
            switch (requestCode) {
                case 7001:
                    // 7001 is the code pickImage uses. The "1" extra marks that the original,
                    // uncompressed image was chosen.
                    isOri = "1".equals(data.getStringExtra("image_original_image"));
                    ImageRouteInterface imageRouteInterface = ImageRouteInterface.getInstance();
                    ArrayList<String> paths = imageRouteInterface.getSelectedImagePaths(resultCode, data);
                    if (paths != null && paths.size() > 0) {
                        Map<String, String> exif = imageRouteInterface.getImageInfoMap(resultCode, data);
                        // Each picked path is sent on its own. exifFlag is true when the picker's
                        // image info map holds that path as one of its values, and an empty path
                        // only shows a toast.
                        for (int i = 0; i < paths.size(); i++) {
                            boolean exifFlag = false;
                            if (exif != null && exif.containsValue(paths.get(i))) {
                                exifFlag = true;
                            }
                            String imagePath = paths.get(i);
                            if (!TextUtils.isEmpty(imagePath)) {
                                mSendCallback.sendImageOrVideo(imagePath, exifFlag, isOri, ImTrace.createFullTrackFrom("ImagePicker"));
                            } else {
                                ToastHelper.showToast(getContext(), "File not exist");
                            }
                        }
                    }
                    // Logged even when the picker returned no paths.
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "chat_photo");
                    break;
                case 7002:
                    // This return, like the oversize one below, leaves the whole method, so plugin
                    // views do not receive this result.
                    if (mCurrentPhotoFile == null) {
                        return;
                    }
                    // The limit is 1024 * 1024 * 500 = 524,288,000 bytes; a larger captured file
                    // is rejected with a toast.
                    if (mCurrentPhotoFile.length() > 1024 * 1024 * 500L) {
                        AccioDPLToast.showText(getContext(), getContext().getString(R.string.alicloud_driver_file_oversize));
                        return;
                    }
                    String filePath = mCurrentPhotoFile.getAbsolutePath();
                    ImageRouteInterface imageRouteInterface1 = ImageRouteInterface.getInstance();
                    isOri = false;
                    // The photo counts as original only if the returned image info map contains
                    // its absolute path.
                    Map<String, String> exif = imageRouteInterface1.getImageInfoMap(resultCode, data);
                    if (exif != null && exif.containsValue(filePath)) {
                        isOri = true;
                    }
                    if (mSendCallback != null) {
                        mSendCallback.sendImageOrVideo(filePath, isOri, false, ImTrace.createFullTrackFrom("TakePhotoFromMedia"));
                    }
                    break;
                case 7004:
                    // The product is sent only when both the id extra and the callback exist,
                    // while a missing callback is logged whatever the extra holds.
                    String productIdString = data.getStringExtra("productId");
                    if (productIdString != null) {
                        if (null != mSendCallback) {
                            mSendCallback.onSendProduct(productIdString);
                        }
                    }
                    if (mSendCallback == null) {
                        trackSendCallbackNull(new TrackFrom("onSendProduct"));
                    }
                    break;
                case 7005:
                    // Hands the returned product id and name to onSendOrder, which opens the order
                    // page.
                    onSendOrder(data.getStringExtra("product_id"), data.getStringExtra("product_name"));
                    break;
                case 9804:
                case 7006:
                case 7007:
                case 7008:
                case 7009:
                case 7010:
                    // These codes share one path. A non-empty business card URL is sent as a card,
                    // and the "sendFrom" extra serves both as the trace source and as a local
                    // extra on the message.
                    if (data != null && data.hasExtra("_business_card_url")) {
                        String cardUrl = data.getStringExtra("_business_card_url");
                        String sendFrom = data.getStringExtra("sendFrom");
                        if (!TextUtils.isEmpty(cardUrl) && null != mSendCallback) {
                            ImMsgInfo imMsgInfo = new ImMsgInfo(ImTrace.createFullTrackFrom(sendFrom));
                            imMsgInfo.setLocalExtra(new TrackMap("sendFrom", sendFrom));
                            mSendCallback.onSendCard(cardUrl, imMsgInfo);
                        }
                        if (mSendCallback == null) {
                            trackSendCallbackNull(new TrackFrom("onSendCard"));
                        }
                    }
                    break;
                case 9805:
                    // 本地文件选择
                    ArrayList<FileChooserItem> fileItems = data.getParcelableArrayListExtra("REQUEST_NAME_LOCAL_FILE_CARD");
                    if (fileItems != null && fileItems.size() > 0) {
                        TrackFrom trackFrom = ImTrace.createFullTrackFrom("ChooseFile");

                        for (FileChooserItem fileItem : fileItems) {
                            if (TextUtils.isEmpty(fileItem.getPath())) {
                                ImUtils.monitorUT("ImSendAssetMonitor",
                                        new TrackMap("case", "pickLocalFilePathEmpty")
                                                .addMap("selfId", getSelfAliId())
                                );
                                continue;
                            }
                            mSendCallback.sendLocalFile(fileItem, trackFrom);
                            ImUtils.monitorUT("ImSendAssetMonitor",
                                    new TrackMap("case", "sendLocalFile")
                                            .addMap("selfId", getSelfAliId())
                                            .addMap("filePath", fileItem.getPath())
                            );
                        }
                    } else {
                        ImUtils.monitorUT("ImSendAssetMonitor",
                                new TrackMap("case", "pickLocalFileFailed")
                                        .addMap("selfId", getSelfAliId())
                                        .addMap("fileItems", fileItems != null ? fileItems.size(): -1)
                        );
                    }
                    break;
                case 101:
                    // Reads the "selectedFile" list from the Flutter router response. Each entry
                    // becomes a FileNode carrying only its id and parentId, and the whole list is
                    // sent from cloud storage to the current target.
                    FlutterRouterResponse response = FlutterInterface.getInstance().getFlutterRouterResponse(data);
                    if (response.success) {
                        List<Map> remoteFileNodeMaps = (List<Map>) response.result.get("selectedFile");
                        if (null != remoteFileNodeMaps && remoteFileNodeMaps.size() != 0) {
                            List<FileNode> remoteFileNodeList = new ArrayList<>();
                            for (Map remoteFileNodeMap : remoteFileNodeMaps) {
                                FileNode remoteFileNode = new FileNode();
                                remoteFileNode.setId((String) remoteFileNodeMap.get("id"));
                                remoteFileNode.setParentId((String) remoteFileNodeMap.get("parentId"));
                                remoteFileNodeList.add(remoteFileNode);
                            }
                            SendCloudUtils.sendFromCloud(getImTarget(), remoteFileNodeList, null);
                        } else {
                            ImUtils.monitorUT("ImSendAssetMonitor",
                                    new TrackMap("case", "pickFlutterAssetErr")
                                            .addMap("selfId", getSelfAliId())
                                            .addMap("assetSize", remoteFileNodeMaps != null ? remoteFileNodeMaps.size() : -1)
                            );
                        }
                    } else {
                        ImUtils.monitorUT("ImSendAssetMonitor",
                                new TrackMap("case", "pickFlutterRouterResponseErr")
                                        .addMap("selfId", getSelfAliId())
                        );
                    }
                    break;
                case 102:
                    FlutterRouterResponse pickFileResponse = FlutterInterface.getInstance().getFlutterRouterResponse(data);
                    if (pickFileResponse.success) {
                        // Each entry of "assets" is looked up by its path as a FileChooserItem and
                        // sent. Every asset is logged with its type and path, using "noPath" when
                        // the path is missing.
                        List<Map> assets = (List<Map>) pickFileResponse.result.get("assets");
                        if (null != assets && assets.size() != 0) {
                            TrackFrom trackFrom = ImTrace.createFullTrackFrom("FlutterPickFile");
                            for (Map asset : assets) {
                                String type = (String) asset.get("type");
                                String path = (String) asset.get("path");
                                if (null != path) {
                                    FileChooserItem item = FileChooserItemDataSource.queryFileChooserItemByPath(path);
                                    mSendCallback.sendLocalFile(item, trackFrom);
                                } else {
                                    ImLog.eMsg(TAG, "PICK_FILE path null");
                                }
                                ImUtils.monitorUT("ImSendAssetMonitor",
                                        new TrackMap("case", "pickFlutterAssetTypePath")
                                                .addMap("selfId", getSelfAliId())
                                                .addMap("type", type)
                                                .addMap("path", path != null ? path : "noPath")
                                );
                            }
                        } else {
                            ImUtils.monitorUT("ImSendAssetMonitor",
                                    new TrackMap("case", "pickFlutterAssetErr")
                                            .addMap("selfId", getSelfAliId())
                                            .addMap("assetSize", assets != null ? assets.size() : -1)
                            );
                        }
                    } else {
                        ImUtils.monitorUT("ImSendAssetMonitor",
                                new TrackMap("case", "pickFlutterRouterResponseErr")
                                        .addMap("selfId", getSelfAliId())
                        );
                    }
                    break;
                case 103:
                    FlutterRouterResponse videoBankResponse = FlutterInterface.getInstance().getFlutterRouterResponse(data);
                    if (videoBankResponse.success) {
                        // The response result is read as the video bank entry itself. It is sent
                        // only when its "videoId" is a non-empty String, and the send callback
                        // logs the outcome with success "1" or "0".
                        Map<String,Object> videoBankResult = (Map<String,Object>) videoBankResponse.result;
                        if (null != videoBankResult && videoBankResult.size() != 0) {
                            ImTarget target = getImTarget();
                            Object videoId = videoBankResult.get("videoId");
                            String videoIdStr = (videoId != null && videoId instanceof String) ? (String)videoId : null;
                            if(videoIdStr != null && videoIdStr.length() != 0){
                                // Copied into a final local so that the anonymous callback below
                                // can capture it.
                                final String finalVideoId = videoIdStr;
                                SendVideoBankUtils.sendFromVideoBank(target, videoBankResult, new MessageSendCallback() {
                                    @Override
                                    public void onSendMsgError(@Nullable ImMessage imMsg, Throwable tbs, String errorString) {
                                        ImUtils.monitorUT("2024MC_IM_Assets_Choose",
                                                new TrackMap("action", "chooseVideoBank")
                                                        .addMap("selfId", getSelfAliId())
                                                        .addMap("state","send")
                                                        .addMap("conversationId",target.getCId())
                                                        .addMap("success","0")
                                                        .addMap("videoId", finalVideoId));
                                    }

                                    @Override
                                    public void onSendMsgSuccess(ImMessage imMsg) {
                                        ImUtils.monitorUT("2024MC_IM_Assets_Choose",
                                                new TrackMap("action", "chooseVideoBank")
                                                        .addMap("selfId", getSelfAliId())
                                                        .addMap("state","send")
                                                        .addMap("conversationId",target.getCId())
                                                        .addMap("success","1")
                                                        .addMap("videoId", finalVideoId));
                                    }
                                });
                            } else {
                                ImUtils.monitorUT("ImSendAssetMonitor",
                                        new TrackMap("case", "pickVideoBankAssetErr")
                                                .addMap("selfId", getSelfAliId())
                                                .addMap("assetSize", videoBankResult.size())
                                );
                            }
                        } else {
                            ImUtils.monitorUT("ImSendAssetMonitor",
                                    new TrackMap("case", "pickFlutterAssetErr")
                                            .addMap("selfId", getSelfAliId())
                                            .addMap("assetSize", videoBankResult != null ? videoBankResult.size() : -1)
                            );
                        }
                    }
                    break;
                default:
                    ImUtils.monitorUT("ImSendAssetMonitor",
                            new TrackMap("case", "pickInputViewOther")
                                    .addMap("selfId", getSelfAliId())
                                    .addMap("requestCode", requestCode)
                    );
            }
            //分发到具体的实现类中去处理
            for (IInputPluginBaseView view : mPluginViewFactory.getAllViews()) {
                view.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Success and failure both go to analyseTranslateMessage, which logs only while translation is
     * open; a failure has no message id.
     */
    @Override
    public void onSendMsgSuccess(ImMessage msg, ImMsgInfo imMsgInfo) {
        analyseTranslateMessage(imMsgInfo, msg.getId());
    }

    @Override
    public void onSendMsgError(ImMsgInfo imMsgInfo) {
        analyseTranslateMessage(imMsgInfo, null);
    }

    /**
     * Swaps the send button for the inputting indicator. The indicator is looked up and its image
     * loaded only on the first call.
     */
    @Override
    public void onStartTranslate() {
        mTranslateTaskRunning = true;
        mSendButton.setVisibility(View.GONE);
        if (mInputTranslateGif == null) {
            mInputTranslateGif = findViewById(R.id.id_translate_inputting_img);
            mInputTranslateGif.setDefaultImage(0);
            mInputTranslateGif.load(GIF_INPUTTING);
        }
        mInputTranslateGif.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEndTranslate() {
        mTranslateTaskRunning = false;
        if (mInputTranslateGif != null) {
            mInputTranslateGif.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When the keyboard appears, an open panel is closed and the plus button unchecked, so the
     * panel and keyboard never show together.
     */
    @Override
    public void onKeyboardChanged(boolean isShowing) {
        isKeyboardShowing = isShowing;
        if (isShowing && null != mPanelFrameLayout && mPanelFrameLayout.getVisibility() == View.VISIBLE) {
            mPanelFrameLayout.setVisibility(View.GONE);
            mCardBox.setChecked(false);
            isPanelShowing = false;
        }
        updateVisibilityByKeyboard();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are forwarded to every plugin view without filtering by request code.
        for (IInputPluginBaseView view : mPluginViewFactory.getAllViews()) {
            view.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only unregisters the AI status listener for the current conversation; destroy releases the
     * other resources, so hosts need both calls.
     */
    public void onDestroy() {
        if (!TextUtils.isEmpty(mConversationId)) {
            AccioInquiryManager.getInstance().unregisterStatusChangeListener(mConversationId);
        }
    }

    @Override
    public void destroy() {
        // Clearing the handler first drops any pending typing-stop task, and stopInputStatus then
        // reports status 0 directly.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mPresenterTranslate != null) {
            mPresenterTranslate.removeTranslateConfigChangeListener(mPluginViewFactory.getView(InputCardInfoView.class));
        }
        if (mInputManager != null) {
            mInputManager.removeInputStateChangeListener(this);
        }
        stopInputStatus();
        dismissPanelTip();
        if (getContext() instanceof Activity) {
            ViewTreeObserver observer = ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver();
            // Removes every listener stored per orientation, not only the one for the current
            // orientation.
            for (int i = 0; i < mOnGlobalLayoutMap.size(); i++) {
                observer.removeOnGlobalLayoutListener(mOnGlobalLayoutMap.valueAt(i));
            }
        }
        mOnGlobalLayoutMap.clear();
        for (IInputPluginBaseView view : mPluginViewFactory.getAllViews()) {
            view.onDestroy();
        }
    }

    @Override
    public void setBizType(String bizType) {

    }

    /**
     * Stores ids, then rebuilds the card info view: an attached old one is removed from the panel
     * and factory and all controls are hidden before a new one is created and added. This also
     * creates the input translate manager and listens to it; a non-empty bizType becomes the box's
     * initial text, otherwise the hint is chosen by the translate state. setConversationInfo runs
     * last.
     */
    @Override
    public void initBaseInfo(String selfLoginId, String selfAliId, String convId,
                             String companyId, String bizType, String fromPage) {
        mSelfLoginId = selfLoginId;
        mSelfAliId = selfAliId;
        mConversationId = convId;
        mReplyControl.setBaseInfo(this);
        mCompanyId = companyId;
        mFromPage = fromPage;
        if (mPluginViewFactory.getView(InputCardInfoView.class) != null
                && mPluginViewFactory.getView(InputCardInfoView.class).getParent() != null) {
            mPanelFrameLayout.removeView(mPluginViewFactory.getView(InputCardInfoView.class));
            mPluginViewFactory.removeView(InputCardInfoView.class);
            hideAllControl();
        }
        mPluginViewFactory.createCardInfoView(getContext(), this);
        mPanelFrameLayout.addView(mPluginViewFactory.getView(InputCardInfoView.class));
        mInputManager = TranslateManagerFactory.defaultManager(getSelfAliId()).getInputTranslateManager();
        mInputManager.addInputStateChangeListener(this);
        if (mPresenterTranslate != null) {
            mPresenterTranslate.addTranslateConfigChangeListener(mPluginViewFactory.getView(InputCardInfoView.class));
        }

        if (TranslateUtil.isInputTranslateOpen(selfAliId)) {
            if (!TextUtils.isEmpty(bizType)) {
                mInputEdit.setText(bizType);
                mInputEdit.requestFocus();
            } else {
                mInputEdit.setHint(getSendEditHint(true));
            }
            // The translation stub is inflated here with its container hidden until the keyboard
            // shows; initInputLanguagePair then fills in the language pair.
            if (mTranslateInputContainer == null) {
                initInputTranslateViews(true);
            }
            initInputLanguagePair();
        } else {
            if (!TextUtils.isEmpty(bizType)) {
                mInputEdit.setText(bizType);
                mInputEdit.requestFocus();
            } else {
                mInputEdit.setHint(getSendEditHint(false));
            }
        }
        setConversationInfo(convId);
    }

    /**
     * When the bar is hidden, the box is unlocked and the toggle hidden. Otherwise the cached
     * enabled state is applied at once, and a server query later overrides it with isAutoFollow;
     * on failure the query only logs and the cached state stays.
     */
    public void refreshAutoReplyStatus() {
        if (mHideAiAutoReplyBar) {
            // 如果隐藏了自动AI回复条，确保输入框恢复可用
            updateAccioInquiryState(false, false);
            setAccioInquiryToggleVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(mConversationId) && mAccioInquiryToggleView != null) {
            updateAccioInquiryState(AccioInquiryManager.getInstance().isEnabled(mConversationId), false);
            AccioInquiryManager.getInstance().queryStatus(
                    mConversationId,
                    new AccioInquiryManager.OnQueryListener() {
                        @Override
                        public void onSuccess(AccioInquiryStatus inquiryStatus) {
                            updateAccioInquiryState(inquiryStatus.isAutoFollow(), false);
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            ImLog.eMsg(TAG, "Query AI status failed: " + errorMessage);
                        }
                    });
        }
    }

    @Override
    public void hideBusinessCardView() {
        hideAllControl();
    }

    /**
     * Hides the panel and keyboard, unchecks plus, hides every plugin view and makes the bottom
     * spacer visible again.
     */
    @Override
    public void hideAllControl() {
        KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelFrameLayout);
        mCardBox.setChecked(false);
        isPanelShowing = false;

        for (IInputPluginBaseView view : mPluginViewFactory.getAllViews()) {
            view.displayView(false);
        }

        notifyResizeChangeListener(false);
    }

    @Override
    public void refreshMyBusinessCard() {
    }

    /**
     * Only buyers get the panel opened; for other callers this does nothing.
     */
    @Override
    public void openBusinessCardLayout(boolean isBuyer) {
        if (isBuyer) {
            KPSwitchConflictUtil.showPanel(mPanelFrameLayout);
        }
    }

    /**
     * The view is hidden before the latch is set, because once neverDisplayFloatCard is true
     * setFloatCardViewVisibility no longer changes the layout.
     */
    @Override
    public void hideFloatCardViewVisibility() {
        setFloatCardViewVisibility(View.GONE);
        neverDisplayFloatCard = true;
    }

    /**
     * The stub is inflated only once; later calls return the cached card view. The null check also
     * avoids inflating a ViewStub a second time, which Android does not allow.
     */
    @Override
    public FreeBlockCardView inflateFloatCardViewStubBottom() {
        if (null == mFloatCardViewBottom) {
            View floatView = mFloatCardViewStubBottom.inflate();
            mFloatMainLayoutBottom = floatView.findViewById(R.id.id_float_main_layout_viewstub_bottom);
            mFloatCardViewBottom = floatView.findViewById(R.id.id_float_card_free_block_view_bottom);
            mFloatMainLayoutBottom.setVisibility(View.VISIBLE);
        }
        return mFloatCardViewBottom;
    }

    /**
     * Making the card visible is skipped while the AI card frame is visible. Any change is skipped
     * before the stub is inflated or after the latch is set; for example, GONE is still applied
     * while the AI frame shows.
     */
    @Override
    public void setFloatCardViewVisibility(int visibility) {
        if (visibility != View.VISIBLE || mFloatAiCardFrameLayout.getVisibility() != View.VISIBLE) {
            if (null != mFloatMainLayoutBottom && !neverDisplayFloatCard) {
                mFloatMainLayoutBottom.setVisibility(visibility);
            }
        }
    }

    @Override
    public void setCompanyId(String companyId) {
        mCompanyId = companyId;
    }

    @Override
    public void setOnSendCallback(ImSendCallback callback) {
        mSendCallback = callback;
    }


    @Override
    public void replyMessage(ImMessage message, String origin, boolean isCopy) {
        // A failing reply is rethrown only in debug builds, and in release it is swallowed. The
        // Reply click is logged in both cases.
        if (message != null && null != mReplyControl) {
            try {
                mReplyControl.reply(message, origin, isCopy);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Reply");
        }
    }

    @Override
    public void sendVoice(String filePath, int time, long token, String voiceText) {
        if (null != mSendCallback) {
            mSendCallback.onSendVoice(filePath, time, token, voiceText);
        } else {
            trackSendCallbackNull(new TrackFrom("sendVoice"));
        }
    }

    @Override
    public ReplyControl getReplyControl() {
        return mReplyControl;
    }

    @Override
    public void setPageTrackInfo(PageTrackInfo pageTrackInfo) {
        this.mPageTrackInfo = pageTrackInfo;
    }

    @Nullable
    @Override
    public Fragment getFragmentContext() {
        return null != mPresenterChat ? mPresenterChat.getFragment() : null;
    }

    @Override
    public void dispatchEditTextKeyEvent() {
        // Sends a single DEL key-down to the box the user is typing in. This removes the
        // character, or the span, before the cursor just as the keyboard would.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        getUserInputtingEditText().dispatchKeyEvent(event);
    }

    @Override
    public void setInputTextEnabled(boolean enabled) {
        if (null != mInputEdit) {
            mInputEdit.setEnabled(enabled);
        }

        if (null != mTranslateResultEdit) {
            mTranslateResultEdit.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        // Sending waits for IMEventCenter's pre-send check and happens only if it passes.
        if (v.getId() == R.id.id_messenge_send) {
            IMEventCenter.preMsgSend(
                    IMActionScene.SEND_TEXT,
                    mConversationId,
                    ret -> {
                        if (ret) {
                            sendTextMsg();
                        }
                    });
        } else if (v.getId() == R.id.id_card_view_input) {
           // CompoundButton toggles its checked state before calling the click listener, so
           // isChecked is already the new state. Opening the panel is checked first and rolled
           // back if the check fails, while closing skips the check.
           if (mCardBox.isChecked()) {
                IMEventCenter.preMsgSend(
                        IMActionScene.CLICK_PLUS,
                        mConversationId,
                        ret -> {
                            if (ret) {
                                didPlusClick();
                            } else {
                                // 预消息校验错误，回退状态
                                mCardBox.setChecked(false);
                            }
                        });
            } else {
                // 收起面板时不做预消息校验
               didPlusClick();
           }
        } else if (v.getId() == R.id.id_chat_translate_lang_pair) {
            setCurrentView(InputTranslateView.class);
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(),"TranslateSettingChooseInputLanguage");
        }
    }

    /**
     * Never consumes key events, so the box keeps its default key handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initInputEditTouchListener() {
        //重置翻译打开引导的展示缓存
        TranslateUtil.resetOpenGuideShowCache();
        // Returning false leaves normal focus and cursor handling in place; the listener only logs
        // an Input click when the finger lifts.
        mInputEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Input");
            }
            return false;
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs on any focus change of the source box, so losing focus hides the long-text icons.
        if (v == mInputEdit) {
            handleLongTextDraft();
        }
        if (hasFocus) {
            // Focusing either box closes an open panel, because the keyboard will take its place.
            if (v == mInputEdit || v == mTranslateResultEdit) {
                if (null != mPanelFrameLayout && mPanelFrameLayout.getVisibility() == View.VISIBLE) {
                    mPanelFrameLayout.setVisibility(View.GONE);
                    mCardBox.setChecked(false);
                    isPanelShowing = false;
                    notifyResizeChangeListener(false);
                }
            }
            mLastFocusEditText = v;
            if (null != mResizeChangeListener) {
                mResizeChangeListener.onResizeChatCard(false);
            }
            checkSendButtonOnFocused(v);
        } else if (v == mInputEdit || v == mTranslateResultEdit) {
            if (!isKeyboardShowing) {
                updateVisibilityByKeyboard();
            }
        }
    }

    @Override
    public boolean dispatchViewKeyEvent(final KeyEvent event) {
        boolean isDone = false;
        // Back is handled on key-up only when the panel is showing. Returning true then tells the
        // host that the press was used to close the panel.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (mPanelFrameLayout.getVisibility() == View.VISIBLE) {
                        KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelFrameLayout);
                        mCardBox.setChecked(false);
                        isPanelShowing = false;
                        updateVisibilityByKeyboard();
                        notifyResizeChangeListener(false);
                        isDone = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return isDone;
    }

    @Override
    public void setOnKeyboardChangeListener(KPSwitchPanelFrameLayout.OnKeyboardChangeListener changeListener) {
        // Keeps the plus button and card resizing in step with the panel's visibility on every
        // keyboard change, then forwards to the caller's listener if one was given.
        mPanelFrameLayout.setOnKeyboardChangeListener(isShowing -> {
            if (mPanelFrameLayout.isVisible()) {
                mCardBox.setChecked(true);
                if (null != mResizeChangeListener) {
                    mResizeChangeListener.onResizeChatCard(true);
                }
            } else {
                mPanelFrameLayout.setVisibility(View.GONE);
                mCardBox.setChecked(false);
                if (null != mResizeChangeListener) {
                    mResizeChangeListener.onResizeChatCard(false);
                }
            }
            if (changeListener != null) {
                changeListener.onKeyboardChange(isShowing);
            }
        });
    }

    @Override
    public String getCompanyId() {
        return mCompanyId;
    }

    @Override
    public EditText getDefaultEditText() {
        return mInputEdit;
    }

    @Override
    public void setInputTranslationConfig(String srcLang, String desLang) {
        // Depends on mInputManager, which initBaseInfo creates.
        mInputManager.setInputTranslationConfig(getTargetAliId(), getConversationId(), srcLang, desLang, true);
    }

    @Override
    public void setHint(boolean isTranslateOpen, CharSequence bizType) {
        // When isTranslateOpen is true, the hint follows the stored translate setting; otherwise
        // bizType itself becomes the hint text.
        if (isTranslateOpen) {
            mInputEdit.setHint(getSendEditHint(TranslateUtil.isInputTranslateOpen(getSelfAliId())));
        } else {
            mInputEdit.setHint(bizType);
        }
    }

    @Override
    public void displayOpenPanelTip(CharSequence tipText, Window localWindow, int duration) {
        // Skipped while this view is not on screen, and any earlier tip is closed first so only
        // one exists.
        if (!isShown()) return;
        dismissPanelTip();
        ViewGroup.LayoutParams tVl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TypefaceTextView tipTextView = new TypefaceTextView(getContext());
        tipTextView.setLayoutParams(tVl);
        tipTextView.setText(tipText);
        tipTextView.setGravity(Gravity.START);
        tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tipTextView.setTextColor(getResources().getColor(R.color.accio_inverse_on));
        tipTextView.setBackgroundResource(R.drawable.ic_hermes_toast_background);

        DisplayMetrics dm = new DisplayMetrics();
        localWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The tip's width is capped at two thirds of the screen; on a 1080 px wide screen it can
        // be at most 720 px.
        tipTextView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels * 2 / 3, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.UNSPECIFIED));
        int panelTipWidth = tipTextView.getMeasuredWidth();
        View anchor = findViewById(R.id.id_card_box_container);
        // showAsDropDown places the popup below the anchor, so this offset lifts it by its own
        // height plus the anchor's height. With a 60 px tip and a 120 px anchor the offset is
        // -180, and the tip ends at the anchor's top.
        int panelTipY = -tipTextView.getMeasuredHeight() - anchor.getHeight();
        mPopupWindow = new BasePopupWindow(tipTextView, panelTipWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(false);
        mPopupWindow.showAsDropDown(anchor, 0, panelTipY);
        // Tapping the tip closes it and clicks plus, which toggles the panel just as a direct tap
        // on plus would.
        tipTextView.setOnClickListener(v -> {
            dismissPanelTip();
            mCardBox.performClick();
        });
        // A duration of zero or less leaves the tip up until dismissPanelTip runs.
        if (duration > 0) {
            tipTextView.postDelayed(this::dismissPanelTip, duration);
        }
    }

    private void appendTextToInputText(CharSequence appendText) {
        appendTextToInputText(appendText, getUserInputtingEditText());
    }

    @Override
    public EditText getOriginalEditText() {
        return mInputEdit;
    }

    @Override
    public void setResizeChangeListener(InputView.OnResizeChangeListener resizeChangeListener) {
        mResizeChangeListener = resizeChangeListener;
    }

    @Override
    public void showTranslateText(String text) {
        // Does nothing before the translation views exist. An empty result, or an empty source
        // box, clears the result box and resets mTranslateCount through showTranslateNormalText.
        EmojiEditText edit = mTranslateResultEdit;
        if (edit == null) {
            return;
        }

        if (hasInputTranslateOpen()) {
            showInputTranslateView();
        }

        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(mInputEdit.getText())) {
            showTranslateNormalText(edit, "");
            return;
        }

        showTranslateNormalText(edit, text);
    }

    @NonNull
    @Override
    public InputContent getInputContent(boolean needTranslateSource) {
        // When the chosen box is the translation result and the AB switch is on, the source box is
        // sent instead, and the flag records it.
        EditText editText = getSendContentEdit(needTranslateSource);
        boolean sendTranslateUseSourceContent = false;
        if (editText == mTranslateResultEdit) {
            if (ImBizAbUtils.getSendTranslateUseSourceContentAb()) {
                sendTranslateUseSourceContent = true;
                editText = mInputEdit;
            }
        }

        List<IMsgStructElement> msgElements = getMsgStructElements(editText);
        InputContent inputContent;
        // Without @-mentions the content is type 0, the trimmed plain text. With them it is type
        // 1, a JSON MsgStructContent at version "1.0.0", which is not trimmed.
        if (msgElements == null) {
            inputContent =
                    new InputContent(0,
                            editText.getText().toString().trim());
        } else {
            MsgStructContent msgStructContent =
                    new MsgStructContent("1.0.0", msgElements);
            inputContent = new InputContent(1, JSON.toJSONString(msgStructContent));
        }
        inputContent.setSendTranslateUseSourceContent(sendTranslateUseSourceContent);
        return inputContent;
    }

    /**
     * 按 AtSpan 拆分输入内容，无 AtSpan 时返回 null
     */
    @Nullable
    private List<IMsgStructElement> getMsgStructElements(EditText editText) {
        // Splits the text at every AtSpan boundary. For "Hi @Ann x" with an AtSpan over "@Ann " (3
        // to 8), the segments are 0-3, 3-8 and 8-9, giving text, at and text elements. Returns
        // null when the text has no AtSpan at all.
        Editable editable = editText.getText();
        if (editable == null || editable.getSpans(0, editable.length(), AtSpan.class).length == 0) {
            return null;
        }
        List<IMsgStructElement> elements = new ArrayList<>();
        int next;
        for (int start = 0; start < editable.length(); start = next) {
            next = editable.nextSpanTransition(start, editable.length(), AtSpan.class);
            // Guards against adding an empty segment.
            if (next != start) {
                elements.add(getMsgStructElementSplitByAtSpan(editable, start, next));
            }
        }
        return elements;
    }

    private IMsgStructElement getMsgStructElementSplitByAtSpan(Editable editable, int start, int end) {
        // Only the first metric-affecting span in the segment is examined. An AtSpan becomes an at
        // element, and any other segment, including one with emoji spans, is sent as its raw text.
        MetricAffectingSpan[] spans = editable.getSpans(start, end, MetricAffectingSpan.class);
        if (spans.length > 0) {
            MetricAffectingSpan span = spans[0];
            if (span instanceof AtSpan) {
                AtSpan atSpan = (AtSpan) span;
                return new MsgStructElementAt(atSpan.atAliId, atSpan.defaultNick, atSpan.atAll);
            }
            if (span instanceof EmojiSpan) {
                return new MsgStructElementText(editable.toString().substring(start, end), null);
            }
        }
        return new MsgStructElementText(editable.toString().substring(start, end), null);
    }

    private EditText getSendContentEdit(boolean needTranslateSource) {
        // The source box is used when the source is asked for, or when the result box is hidden or
        // holds only whitespace.
        if (needTranslateSource) {
            return mInputEdit;
        }

        if (hasValidTranslateResultEditContent()) {
            return mTranslateResultEdit;
        }

        return mInputEdit;
    }

    private EditText getCurrentFocusEditText() {
        // The result box is chosen only while it holds focus, otherwise the source box.
        if (mTranslateResultEdit != null && mTranslateResultEdit.hasFocus()) {
            return mTranslateResultEdit;
        }
        return mInputEdit;
    }

    @NonNull
    @Override
    public ImTarget getImTarget() {
        // Tries the send callback, then the chat fragment, then the chat activity, and returns an
        // empty ImTarget as a last resort, so the result is never null.
        ImSendCallback sendCallback = mSendCallback;
        ImTarget imTarget = null;
        if (null != sendCallback) {
            imTarget = sendCallback.getImTarget();
        }
        if (null != imTarget) {
            return imTarget;
        }
        Fragment fragment = getFragmentContext();
        if (fragment instanceof ChattingFragmentV2) {
            imTarget = ((ChattingFragmentV2) fragment).getImTarget();
        }
        if (null != imTarget) {
            return imTarget;
        }
        if (mContext instanceof ChattingActivityV2) {
            imTarget = ((ChattingActivityV2) mContext).getImTarget();
        }
        if (null != imTarget) {
            return imTarget;
        }
        return new ImTarget();
    }

    @Nullable
    @Override
    public PresenterChat getPresenterChat() {
        return mPresenterChat;
    }

    @NonNull
    @Override
    public EditText getResultEditText(boolean needCheckEditTextVisible) {
        // With needCheckEditTextVisible, the result box is returned only while its container is on
        // screen.
        if (mTranslateResultEdit != null && hasInputTranslateOpen(needCheckEditTextVisible)) {
            return mTranslateResultEdit;
        }

        return mInputEdit;
    }

    @Override
    public String getSelfAliId() {
        // When the cached id is empty, the id looked up from the login id is replaced by the
        // activity's id whenever the context is ChattingActivityV2, and whatever results is
        // cached.
        if (!TextUtils.isEmpty(mSelfAliId)) {
            return mSelfAliId;
        }
        if (!TextUtils.isEmpty(mSelfLoginId)) {
            mSelfAliId = MemberInterface.getInstance().getAliIdByLoginId(mSelfLoginId);
        }
        if (mContext instanceof ChattingActivityV2) {
            mSelfAliId = ((ChattingActivityV2) mContext).getSelfAliId();
        }
        return mSelfAliId;
    }

    @Override
    public String getSelfLoginId() {
        if (!TextUtils.isEmpty(mSelfLoginId)) {
            return mSelfLoginId;
        }
        // Unlike getSelfAliId, the activity's value is used only when the lookup returns an empty
        // id.
        mSelfLoginId = MemberInterface.getInstance().getLoginIdByAliId(mSelfAliId);
        if (TextUtils.isEmpty(mSelfLoginId) && mContext instanceof ChattingActivityV2) {
            mSelfLoginId = ((ChattingActivityV2) mContext).getSelfLoginId();
        }
        return mSelfLoginId;
    }

    @Override
    public String getTargetAliId() {
        return getImTarget().aliId;
    }

    @Override
    public String getTargetLoginId() {
        if (mPresenterChat != null) {
            return mPresenterChat.getTargetLoginId();
        }
        return null;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Falls back to a "Chat" page created once and kept for later calls.
        if (null == mPageTrackInfo) {
            mPageTrackInfo = new PageTrackInfo("Chat");
        }
        return mPageTrackInfo;
    }

    @Override
    public String getConversationId() {
        return mConversationId;
    }

    @Override
    public String getFromPage() {
        return mFromPage;
    }

    @Override
    public void setPresenterChat(@NonNull PresenterChat presenterChat) {
        mPresenterChat = presenterChat;
    }

    @Override
    public void setPresenterTranslate(PresenterTranslate presenter) {
        mPresenterTranslate = presenter;
    }

    @Deprecated
    private void onAccioInquiryToggleChanged(boolean enabled) {
        // On enabling, it records that the user turned the feature on and closes the guide popup.
        // On a failed server call, it puts the toggle and input back to the opposite of the
        // requested state.
        ImLog.dMsg(TAG, "onAccioInquiryToggleChanged called, enabled=" + enabled + ", conversationId=" + mConversationId);
        if (TextUtils.isEmpty(mConversationId)) {
            ImLog.eMsg(TAG, "onAccioInquiryToggleChanged: conversationId is empty!");
            return;
        }
        mAccioInquiryToggleView.setLoading(true);
        ImLog.dMsg(TAG, "Set loading=true, calling toggleStatus");
        if (enabled) {
            // 用户主动开启 toggle，记录 + 关闭已显示的 popup
            AccioInquiryPopupFatigueManager.getInstance().recordEverEnabled();
            dismissAccioInquiryArrowPopup();
        }
        AccioInquiryManager.getInstance().toggleStatus(
                mConversationId,
                enabled,
                new AccioInquiryManager.OnToggleListener() {
                    @Override
                    public void onSuccess(boolean isFollow) {
                        mAccioInquiryToggleView.setLoading(false);
                        updateAccioInquiryState(isFollow, false);
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        mAccioInquiryToggleView.setLoading(false);
                        // 操作失败，恢复到改变前的状态
                        mAccioInquiryToggleView.setChecked(!enabled, false);
                        updateInputStateByAiToggle(!enabled);
                    }
                });
    }

    /**
     * Enabling with no task for the conversation skips the server and only requests an inquiry in
     * "imAutoReply" mode. Otherwise the toggle shows loading while the server is called: success
     * applies the returned isFollow to the toggle and box, and failure only clears loading.
     */
    private void onAccioInquiryToggleClicked(boolean targetAiAutoReplyState) {
        ImLog.dMsg(TAG, "onAccioInquiryToggleClicked called, targetState=" + targetAiAutoReplyState + ", conversationId=" + mConversationId);

        if (TextUtils.isEmpty(mConversationId)) {
            ImLog.eMsg(TAG, "onAccioInquiryToggleClicked: conversationId is empty!");
            return;
        }

        // 开启时若当前没有任务，直接发送inquiry，不调用接口
        if (targetAiAutoReplyState &&
                !AccioInquiryManager.getInstance().hasTask(mConversationId)) {
            ImLog.dMsg(TAG, "No task, skip toggleStatus, send inquiry directly");
            onSendInquiryClicked("imAutoReply");
            return;
        }


        mAccioInquiryToggleView.setLoading(true);
        ImLog.dMsg(TAG, "Set loading=true, calling toggleStatus");
        AccioInquiryManager.getInstance().toggleStatus(
                mConversationId,
                targetAiAutoReplyState,
                new AccioInquiryManager.OnToggleListener() {
                    @Override
                    public void onSuccess(boolean isFollow) {
                        mAccioInquiryToggleView.setLoading(false);
                        mAccioInquiryToggleView.setChecked(isFollow, false);
                        updateInputStateByAiToggle(isFollow);
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        mAccioInquiryToggleView.setLoading(false);
                    }
                });
    }

    private void onSendInquiryClicked(String mode) {
        // Without a registered callback the request is dropped.
        if (null != mOnSendInquiryClickCallback) {
            mOnSendInquiryClickCallback.onSendInquiryClick(mode);
        }

    }

    private void dismissAccioInquiryArrowPopup() {
        if (mAccioInquiryArrowPopup != null) {
            mAccioInquiryArrowPopup.dismissWithAnim();
        }
    }

    private void showAccioInquiryArrowPopup() {
        // Shown only when the bar is not hidden, the switch allows inquiries, the toggle exists,
        // no popup was built before, and the fatigue manager allows it.
        // dismissAccioInquiryArrowPopup does not clear mAccioInquiryArrowPopup, so once built no
        // second popup is made.
        if (!mHideAiAutoReplyBar && AccioInquirySwitch.getInstance().canInquire() && mAccioInquiryToggleView != null
                && mAccioInquiryArrowPopup == null && AccioInquiryPopupFatigueManager.getInstance().canShow()) {
            // 等开关布局完成后再展示引导弹窗
            mAccioInquiryToggleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the popup is built on the first layout pass
                    // only.
                    mAccioInquiryToggleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mAccioInquiryArrowPopup = new AccioInquiryArrowPopup(mContext);
                    mAccioInquiryArrowPopup.showAbove(mAccioInquiryToggleView, InputView3.this);
                }
            });
        }
    }

    /**
     * The toggle always shows the raw state, but the box is locked only if the bar is also not
     * hidden and the switch allows inquiries. For example, enabled with the bar hidden checks the
     * toggle yet leaves the box usable.
     */
    private void updateAccioInquiryState(boolean enabled, boolean withAnim) {
        mAccioInquiryEnabled = enabled;
        if (mAccioInquiryToggleView != null) {
            mAccioInquiryToggleView.setChecked(enabled, withAnim);
        }
        updateInputStateByAiToggle(enabled && !mHideAiAutoReplyBar && AccioInquirySwitch.getInstance().canInquire());
    }

    /**
     * AI 自动回复开启时禁用输入框并收起键盘，关闭时恢复
     */
    private void updateInputStateByAiToggle(boolean aiEnabled) {
        if (mInputEdit == null) {
            return;
        }
        // Locking disables the box, hides the plus button, hides the keyboard and then clears
        // focus. The window token check skips the keyboard call while the box is not attached.
        if (aiEnabled) {
            mInputEdit.setEnabled(false);
            mInputEdit.setHint(R.string.accio_inquiry_input_hint);
            mInputEdit.setHintTextColor(getResources().getColor(R.color.accio_inquiry_hint_gray));
            if (mCardBox != null) {
                mCardBox.setVisibility(View.GONE);
            }
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && mInputEdit.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(), 0);
            }
            mInputEdit.clearFocus();
            return;
        }
        // Unlocking restores the plus button and the default hint, replacing any translate hint
        // set earlier.
        mInputEdit.setEnabled(true);
        mInputEdit.setHint(R.string.accio_messenger_chat_entermessage);
        mInputEdit.setHintTextColor(getResources().getColor(R.color.accio_on_secondary));
        if (mCardBox != null) {
            mCardBox.setVisibility(View.VISIBLE);
        }
    }

    public void setHideAiAutoReplyBar(boolean hideAiAutoReplyBar) {
        // Setting false does not bring the toggle back by itself; the next setConversationInfo or
        // updateVisibilityByKeyboard does.
        mHideAiAutoReplyBar = hideAiAutoReplyBar;
        if (hideAiAutoReplyBar) {
            setAccioInquiryToggleVisibility(View.GONE);
            dismissAccioInquiryArrowPopup();
            updateInputStateByAiToggle(false);
        }
    }

    @Override
    public void setCurrentView(Class<?> cls) {
        if (null != cls) {
            // Shows the plugin views that are instances of cls and hides the rest.
            // additionalProcesses runs for each matching view and opens the panel.
            for (IInputPluginBaseView view : mPluginViewFactory.getAllViews()) {
                if (cls.isInstance(view)) {
                    view.displayView(true);
                    //额外的处理
                    additionalProcesses(cls);
                } else {
                    view.displayView(false);
                }
            }
        }
    }

    @Override
    public void setTextToInputText(CharSequence charSequence, int showInputType) {
        // The mode picks how the text is placed: 0 replaces it, 1 parses a draft, 2 inserts at the
        // cursor of the active box, 3 replaces it and opens the keyboard, 4 inserts into the
        // source box and focuses it, and 5 writes into the result box. A null text is treated as
        // empty.
        if (charSequence == null) {
            charSequence = "";
        }
        switch (showInputType) {
            case 0:
                mInputEdit.setText(charSequence);
                // The cursor is moved to the end only if the box already has focus, so an
                // unfocused box is not given focus.
                if (mInputEdit.hasFocus()) {
                    mInputEdit.setSelection(charSequence.length());
                }
                break;
            case 1:
                setDraftToInputText(charSequence);
                break;
            case 2:
                appendTextToInputText(charSequence);
                break;
            case 3:
                mInputEdit.setText(charSequence);
                mInputEdit.setSelection(charSequence.length());
                showSoftInput();
                break;
            case 4:
                appendTextToInputText(charSequence, mInputEdit);
                mInputEdit.requestFocus();
                break;
            case 5:
                showTranslateInputContainer();
                // Falls back to the source box when translation is not open.
                EditText editText = getResultEditText(false);
                editText.setText(charSequence);
                if (editText.hasFocus()) {
                    editText.setSelection(charSequence.length());
                }
                break;
            default:
                // Unknown modes fail loudly only in debug builds; release builds ignore them.
                if (ImLog.debug()) {
                    throw new UnsupportedOperationException("type=" + showInputType);
                }
                break;
        }
    }

    //初始化基础view
    private void init(Context context) {
        mContext = context;
        mHandler = new Handler();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The layout is inflated into this view first, since every findViewById below depends on
        // it.
        layoutInflater.inflate(R.layout.view_input_content3, this);
        mPanelFrameLayout = findViewById(R.id.id_chat_plugin_content);
        mInputBottomSpacer = findViewById(R.id.id_input_bottom_spacer);
        mFloatCardViewStubBottom = findViewById(R.id.id_float_card_viewstub_bottom);
        mFloatAiCardFrameLayout = findViewById(R.id.id_fl_float_card_bottom_ai);
        mReplyControl = new ReplyControl((ViewStub) findViewById(R.id.id_layout_reply_in_input_view));
        mReplyControl.setResetListener(this);
        // Buyer plugins are the default; the seller factory is used when the bottom input view
        // service exists. Every plugin is added to the panel at once, though they start hidden or
        // shown as each view decides.
        mPluginViewFactory = null == ImBizProvider.getInstance().getBottomInputViewService() ? new InputPluginViewFactoryBuyer(getContext(), this)
                : ImBizProvider.getInstance().getBottomInputViewService().getInputPluginViewFactorySeller(getContext(), this);
        //初始化插件view
        for (IInputPluginBaseView view : mPluginViewFactory.getAllViews()) {
            mPanelFrameLayout.addView(view);
        }

        mSendButton = (ImageView) findViewById(R.id.id_messenge_send);
        mSendButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_msg_send_buyer));

        findViewById(R.id.id_input_view_emoji).setOnClickListener(this);
        mSendButton.setOnClickListener(this);

        // 原始输入框
        mInputEdit = findViewById(R.id.id_edit_view_input);
        mInputEdit.addTextChangedListener(mNormalEditTextWatcher);
        mInputEdit.setOnFocusChangeListener(this);
        // Only marks that the next change came from a paste; the watcher does the handling.
        mInputEdit.setOnClipPasteListener(() -> mIsEditTextContentFromPaste = true);
        // Snaps the cursor out of @-mentions whenever the listener reports that the start did not
        // change.
        mInputEdit.setOnSelectionChangedListener((selStart, selEnd, selStartChanged) -> {
            if (!selStartChanged) {
                adjustCursor(mInputEdit, selStart, selEnd);
            }
        });
        initInputEditTouchListener();
        mCardBox = findViewById(R.id.id_card_view_input);
        mCardBox.setOnClickListener(this);
        // 侧边长文的高级按钮
        mLongTextExpand = findViewById(R.id.id_long_text_input_expand);
        mLongTextDraftIcon = findViewById(R.id.id_long_text_draft_icon);
        mLongTextExpand.setOnClickListener(this);
        mLongTextDraftIcon.setOnClickListener(this);
        mLengthHint = findViewById(R.id.length_hint);

        // 键盘与面板切换监听
        addGlobalLayoutMap();
        // 输入翻译 presenter
        mInputTranslatePresenter = new InputTranslatePresenterImpl(this);
        // Runs last, after the box exists, because the toggle's state changes lock and unlock the
        // box.
        initAccioInquiryToggle();
    }

    private void initAccioInquiryToggle() {
        // 确保 AccioInquiryManager 已初始化
        AccioInquiryManager.getInstance().init(mContext);
        // 初始化弹窗防疲劳管理器
        AccioInquiryPopupFatigueManager.getInstance().init(mContext);

        mAccioInquiryToggleView = new AccioInquiryToggleView(mContext);
        ViewGroup quickActionContentLayout = findViewById(R.id.id_quick_action_content_layout);
        // The toggle is added only if the layout has a quick-action area; the click handlers are
        // wired either way.
        if (quickActionContentLayout != null) {
            quickActionContentLayout.addView(mAccioInquiryToggleView);
        }
        mAccioInquiryToggleView.setOnToggleClickListener(newState -> onAccioInquiryToggleClicked(newState));
        mAccioInquiryToggleView.setOnHelpClickListener(() -> AccioInquiryDialog.show(mContext));
        mAccioInquiryToggleView.setOnSendInquiryClickListener(() -> onSendInquiryClicked("im"));

        // 默认隐藏
        setAccioInquiryToggleVisibility(View.GONE);
    }

    /**
     * 处理来自粘贴板的输入内容
     */
    private void handleEditTextContentFromPaste(Editable editable, EmojiEditText editText) {
        // The flag is cleared before setText, because setText runs the watcher again and that
        // second pass must skip this step. The whole text, not only the pasted part, is
        // re-rendered with smiley spans and the cursor is moved to the end.
        if (mIsEditTextContentFromPaste) {
            mIsEditTextContentFromPaste = false;
            if (!TextUtils.isEmpty(editable)) {
                CharSequence charSequence = EmojiTextView.getSmilySpan(getContext(), editable);
                if (editText != null) {
                    editText.setText(charSequence);
                    editText.setSelection(charSequence.length());
                }
            }
        }
    }

    public String getInputTranslateFromCode() {
        return HermesUtils.getUserLanguageCodeWithCache();
    }

    private void setInputLangPairTextView(String s, String t) {
        // Both labels must exist, which is true only after initInputTranslateViews has run.
        if (mTranslateSourceText != null && mTranslateTargetText != null) {
            mTranslateSourceText.setText(TranslateUtil.toUpperCase(s));
            mTranslateTargetText.setText(TranslateUtil.toUpperCase(t));
        }
    }

    private void initInputTranslateViews(boolean hasTitle) {
        // Marks translation as open before anything else, so hasInputTranslateOpen is true as soon
        // as the container is assigned below.
        mIsInputTranslateOpening = true;
        ViewStub viewStub = findViewById(R.id.id_chat_input_box_translate_viewstub);
        // A ViewStub can be inflated only once, so callers call this only while
        // mTranslateInputContainer is null.
        View view = viewStub.inflate();
        mTranslateInputContainer = view.findViewById(R.id.id_chat_input_box_translate);
        mTranslateResultEdit = view.findViewById(R.id.id_edit_translate_input);
        mTranslateSourceText = (TextView) view.findViewById(R.id.id_chat_translate_lang_pair_s);
        mTranslateTargetText = (TextView) view.findViewById(R.id.id_chat_translate_lang_pair_t);
        view.findViewById(R.id.id_chat_translate_lang_pair).setOnClickListener(this);

        CharSequence hint = mTranslateResultEdit.getHint();
        // A space is prefixed to the hint, matching the spacing getSendEditHint uses for the
        // source box.
        mTranslateResultEdit.setHint(new StringBuilder(hint.length() + 1).append(" ").append(hint));
        mTranslateResultEdit.setOnFocusChangeListener(this);
        mTranslateResultEdit.addTextChangedListener(mTranslateResultEditWatcher);

        mInputEdit.requestFocus();
        mTranslateResultEdit.setOnClipPasteListener(() -> mIsEditTextContentFromPaste = true);

        // With hasTitle the container starts hidden and appears only with the keyboard; without
        // it, it shows at once.
        if (hasTitle) {
            mTranslateInputContainer.setVisibility(View.GONE);
        }

        // The divider is moved below the translation container so it sits under the newly inflated
        // block.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.id_divider2).getLayoutParams();
        if (params != null) {
            params.addRule(RelativeLayout.BELOW, R.id.id_chat_input_box_translate);
        }
    }

    private void showInputTranslateView() {
        // Inflates the translation views on first use. The container itself becomes visible only
        // while the keyboard shows; otherwise updateVisibilityByKeyboard shows it later.
        if (mTranslateInputContainer == null) {
            initInputTranslateViews(true);
        }
        mIsInputTranslateOpening = true;
        if (isKeyboardShowing) {
            mTranslateInputContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showTranslateInputContainer(View v) {
        // Acts only for the two input boxes.
        if (v == mInputEdit || v == mTranslateResultEdit) {
            showTranslateInputContainer();
        }
    }

    @Override
    public void showTranslateInputContainer() {
        // Does nothing when the container is missing, already visible, or translation is not open.
        if (mTranslateInputContainer != null && mTranslateInputContainer.getVisibility() != View.VISIBLE && hasInputTranslateOpen()) {
            mTranslateInputContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasInputTranslateOpen() {
        return hasInputTranslateOpen(false);
    }

    private boolean hasInputTranslateOpen(boolean needCheckEditTextVisible) {
        // The visible check additionally requires the container to be on screen, not just open.
        if (needCheckEditTextVisible) {
            return mTranslateInputContainer != null && mIsInputTranslateOpening && mTranslateInputContainer.getVisibility() == View.VISIBLE;
        }

        return mTranslateInputContainer != null && mIsInputTranslateOpening;
    }

    private boolean hasInputTranslateContent() {
        return hasInputTranslateOpen() && hasValidTranslateResultEditContent();
    }

    private boolean hasValidTranslateResultEditContent() {
        // A hidden result box, or one holding only whitespace, counts as empty.
        if (mTranslateResultEdit != null && mTranslateResultEdit.getVisibility() == View.VISIBLE) {
            Editable editable = mTranslateResultEdit.getText();
            if (editable != null && !TextUtils.isEmpty(editable.toString().trim())) {
                return true;
            }
        }

        return false;
    }

    private void onSendOrder(String productId, String productTitle) {
        // The activity id is passed only when the context is a ParentBaseActivity, otherwise null.
        // The order page is opened with request code 9925.
        RatePrompt.setChat(mContext, true);
        String activityId = null;
        if (mContext instanceof ParentBaseActivity) {
            activityId = ((ParentBaseActivity) mContext).getActivityId();
        }
        Intent intent = new Intent();
        intent.putExtra("_from_page", "_chatting_page");
        AliSourcingHermesRouteImpl.jumpToPagePostOrder(mContext, mCompanyId,
                productId,
                productTitle,
                mConversationId,
                getTargetAliId(),
                activityId,
                intent, 9925);

        //UT
        ImUtils.monitorUT("ImChatSendOrderV835", new TrackMap("productId", productId).addMap("productName", productTitle));
    }

    void openAlbum() {
        // getMediaSelectBottomDialog builds a new fragment on each call, so this check sees a
        // fragment that has not been shown yet. Only a FragmentActivity host can show it; the
        // keyboard is hidden first, and the click is logged in every case.
        final MediaSelectBottomFragment mediaSelectBottomFragment = getMediaSelectBottomDialog(getSelfAliId(), getConversationId());
        if (!mediaSelectBottomFragment.isVisible()) {
            if (mContext instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) mContext;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                mediaSelectBottomFragment.show(activity.getSupportFragmentManager(), "MediaSelectBottomDialog");
            }
        }
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_Picture_ICONClick");
    }

    /** Opens the file chooser; its picks come back under request code 9805. */
    void openFileChooser() {
        // Without a send callback nothing is launched and nothing is logged.
        if (mSendCallback != null) {
            mSendCallback.startActivityForResult(new Intent(getContext(), FileChooserActivity.class), 9805);
        }
    }

    /**
     * 获取媒体选择的BottomFragment
     */
    @NonNull
    private MediaSelectBottomFragment getMediaSelectBottomDialog(final String selfAliId, final String conversationId) {
        // Type 0 from the sheet opens the image picker and type 5 opens the camera; other types
        // are ignored.
        final MediaSelectBottomFragment mediaSelectBottomFragment = MediaSelectBottomFragment.newInstance();

        mediaSelectBottomFragment.setOnSelectIedListener(type -> {
            if (type == 0) {
                pickImage();
            } else if (type == 5) {
                openCamera();
            }
        });
        return mediaSelectBottomFragment;
    }


    private void openCamera() {
        // Only a ParentBaseActivity host can ask for the camera permission; with any other context
        // this does nothing.
        if (getContext() instanceof ParentBaseActivity) {
            ((ParentBaseActivity) getContext()).checkPermission(new TakePhotoPermissionListener(),
                    new String[]{Manifest.permission.CAMERA});
        }
    }

    private void didPlusClick() {
        // The card info view refreshes its data before it is shown. mCardBox already holds its new
        // checked state at this point.
        if (null != mPluginViewFactory.getView(InputCardInfoView.class)) {
            mPluginViewFactory.getView(InputCardInfoView.class).notifyDataChanged();
        }
        boolean isChecked = mCardBox.isChecked();
        // Opening shows the card info plugin and clears focus from both boxes, so the panel takes
        // the keyboard's place. Closing hides the panel and the keyboard.
        if (isChecked) {
            setCurrentView(InputCardInfoView.class);
            mInputEdit.clearFocus();
            if (null != mTranslateResultEdit) {
                mTranslateResultEdit.clearFocus();
            }
            isPanelShowing = true;
        } else {
            KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelFrameLayout);
            isPanelShowing = false;
        }
        updateVisibilityByKeyboard();
        notifyResizeChangeListener(isChecked);
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), isChecked ? "chat_plus" : "chat_plus_cancel");
    }

    /**
     * 展示面板，非名片视图时取消加号的选中状态
     */
    private void additionalProcesses(Class<?> cls) {
        // Opens the panel on each call. The plus button stays checked only when the card info view
        // exists and is the one shown.
        KPSwitchConflictUtil.showPanel(mPanelFrameLayout);
        if (mPluginViewFactory.getView(InputCardInfoView.class) != null && (cls == InputCardInfoView.class)) {
            return;
        }
        mCardBox.setChecked(false);
    }

    private void dismissPanelTip() {
        // Errors from dismissing a popup whose window is gone are ignored, and the field is always
        // cleared.
        try {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        } catch (Throwable ignore) {
        } finally {
            mPopupWindow = null;
        }
    }

    private void checkIfNeedShowAtDialog(CharSequence s, int start, int before, int count) {
        // Consumes the flag set by getCharSequence, so the first change after a programmatic set
        // is skipped here.
        if (mSetTextByCode) {
            mSetTextByCode = false;
            return;
        }

    }

    private CharSequence getAtSpan(@NonNull MsgStructContent contentFromJsonStr) {
        List<IMsgStructElement> elements = contentFromJsonStr.elements;
        if (elements == null) {
            return "";
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for (IMsgStructElement element : elements) {
            MsgStructElementType type = MsgStructElementType.forValue(element.getElementType());
            switch (type) {
                case ELEMENT_TYPE_TEXT:
                    MsgStructElementText textElement = (MsgStructElementText) element;
                    spannableStringBuilder.append(EmojiTextView.getSmilySpan(mContext, textElement.text));
                    break;
                case ELEMENT_TYPE_AT:
                    MsgStructElementAt atElement = (MsgStructElementAt) element;
                    String nickName;
                    if (atElement.atAll) {
                        nickName = "@" + mContext.getResources().getString(R.string.im_tribe_at_all_users);
                    } else {
                        // Uses the contact's current display name when the contact is known,
                        // otherwise the nickname stored in the element.
                        ImUser user = ImEngine.withAliId(getSelfAliId()).getImContactService().getUser(atElement.atAliId);
                        if (user == null) {
                            nickName = "@" + atElement.defaultNick;
                        } else {
                            nickName = "@" + user.getDisplayName();
                        }
                    }
                    // The trailing space is part of the span, so the cursor and delete logic treat
                    // "@name " as one unit.
                    nickName += " ";
                    AtSpan atSpan = new AtSpan(atElement.atAliId, atElement.defaultNick, atElement.atAll, nickName);
                    spannableStringBuilder.append(nickName);
                    int start = spannableStringBuilder.length() - nickName.length();
                    int end = spannableStringBuilder.length();
                    spannableStringBuilder.setSpan(atSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(LocalizationStyleManager.getInstance().getDefaultSystemActionColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default:
                    break;
            }
        }
        return spannableStringBuilder;
    }

    /**
     * 获取用于设置输入框的内容
     *
     * @param charSequence 待设置的内容
     * @return 设置到输入框的内容
     */
    private CharSequence getCharSequence(CharSequence charSequence) {
        // The flag is set even on the plain-text paths, because every caller then puts the result
        // into a box.
        mSetTextByCode = true;
        if (charSequence == null) {
            charSequence = "";
        }
        String msgStructContent = InputContent.resolveStructContent(charSequence.toString());
        // A draft that is not structured content gets smiley spans only. A parse failure is
        // swallowed and takes the same path.
        if (msgStructContent == null) {
            return EmojiTextView.getSmilySpan(mContext, charSequence);
        }
        MsgStructContent contentFromJsonStr = null;
        try {
            contentFromJsonStr = AtDataParserManager.getContentFromJsonStr(msgStructContent);
        } catch (Exception e) {
        }
        if (contentFromJsonStr == null) {
            return EmojiTextView.getSmilySpan(mContext, charSequence);
        }
        return getAtSpan(contentFromJsonStr);
    }

    public void setDraftToInputText(CharSequence draft) {
        // The draft's @-mentions come back as spans, the cursor goes to the end, and the box is
        // focused with the keyboard shown.
        CharSequence resultDraft = getCharSequence(draft);
        mInputEdit.setText(resultDraft);
        mInputEdit.setSelection(resultDraft.length());
        mInputEdit.requestFocus();
        KeyboardUtil.showKeyboard(mInputEdit);
    }


    public void setConversationInfo(String cid) {
        // An empty id leaves the earlier conversation in place.
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        mConversationId = cid;
        // 如果需要隐藏AI自动回复条，隐藏开关
        if (mHideAiAutoReplyBar) {
            setAccioInquiryToggleVisibility(View.GONE);
            updateInputStateByAiToggle(false);
            return;
        }
        // 如果键盘未显示，显示开关
        if (!isKeyboardShowing) {
            setAccioInquiryToggleVisibility(View.VISIBLE);
        }
        showAccioInquiryArrowPopup();

        // Registered under this conversation id, and onDestroy unregisters it under the same id.
        AccioInquiryManager.getInstance().registerStatusChangeListener(
                cid,
                enabled -> updateAccioInquiryState(enabled, false)
        );
    }



    private void showSoftInput() {
        // Focus is requested before the keyboard is asked for, since the input method service
        // opens the keyboard for the focused view.
        mInputEdit.requestFocus();
        InputMethodManager systemService = (InputMethodManager) mInputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (systemService != null) {
            systemService.showSoftInput(mInputEdit, 0);
        }
    }

    private void pickImage() {
        ImageRouteInterface imageRouteInterface = ImageRouteInterface.getInstance();
        Intent intent;
        CommonImagePickerModel commonImagePickerModel = new CommonImagePickerModel(9, true, "Chat");
        intent = imageRouteInterface.getImagePickerIntent(getContext(), null, commonImagePickerModel);
        if (intent != null && null != mSendCallback) {
            // A fragment callback that is not attached to an activity cannot start the picker, so
            // the call returns quietly.
            if (mSendCallback instanceof Fragment && ((Fragment) mSendCallback).getActivity() == null) {
                return;
            }
            mSendCallback.startActivityForResult(intent, 7001);
        } else {
            // A missing intent or callback throws only in debug builds; in release only the
            // missing callback is logged below.
            if (ImLog.debug()) {
                throw new RuntimeException("takePhoto intent=" + intent + ",SendCallback=" + mSendCallback);
            }
        }
        if (mSendCallback == null) {
            trackSendCallbackNull(new TrackFrom("takePhoto"));
        }
    }

    private void sendTextMsg() {
        // The translation result is used unless the source is explicitly requested.
        InputContent content = getInputContent(false);
        boolean isSendSource = content.isSendTranslateUseSourceContent();
        ImMsgInfo msgInfo = new ImMsgInfo(ImTrace.createFullTrackFrom("InputSendBtn"));
        TranslateDataWrapper wrapperInfo = mInputTranslatePresenter.getTranslateResult();
        // Translation metadata is attached only when a translated text exists and the result box
        // holds non-blank text.
        if (wrapperInfo != null && !TextUtils.isEmpty(wrapperInfo.getTranslatedText()) && hasInputTranslateContent()) {
            boolean isEdited = true;
            // The result counts as not edited when the sent text equals the translation, or, for
            // @-messages, when the two tracked translation values are equal.
            if (content.isStruct()) {
                // 消息体为@场景
                if (TextUtils.equals(mAtTranslatedContent, mTranslateResultAfterChanged)) {
                    isEdited = false;
                }
            } else {
                if (TextUtils.equals(content.getContent(), wrapperInfo.getTranslatedText())) {
                    isEdited = false;
                }
            }
            TranslateMessageExtra translateMessageExtra = new TranslateMessageExtra(wrapperInfo.getTraceId(), isEdited, wrapperInfo.getSourceLang(), wrapperInfo.getTargetLang(), isSendSource);
            msgInfo.setTransMessageExtra(translateMessageExtra);
            Map<String, String> localExtra = new HashMap<>();
            // The local extra keeps whichever text was not sent: the translation when the source
            // is sent, with flag "1", otherwise the source, with flag "0".
            localExtra.put("inputTranslateSource", isSendSource ? wrapperInfo.getTranslatedText() : wrapperInfo.getSource());
            localExtra.put("inputTranslateSendSourceFlag", isSendSource ? "1" : "0");
            msgInfo.setLocalExtra(localExtra);
        }
        if (null != mReplyControl && null != mReplyControl.getImMessage()) {
            ImMessage message = mReplyControl.getImMessage();
            if (message != null) {
                // A cached reply info for the quoted message supplies the extra and the cache is
                // then cleared; otherwise a new reply extra is built.
                ImMsgInfo replyImMsgInfo = mReplyControl.getImMsgInfo(message.getId());
                if (null != replyImMsgInfo) {
                    msgInfo.setExtra(replyImMsgInfo.getExtra());
                    mReplyControl.clearImMsgCache();
                } else {
                    msgInfo.setExtra(ReplyUtils.buildNewReplyMessageExtra(mSelfAliId, message, null));
                }
            }
        }
        boolean result = false;
        if (null != mSendCallback) {
            // @-content is sent as elements when its JSON parses, and falls back to plain text
            // when it does not.
            if (content.isStruct()) {
                MsgStructContent contentFromJsonStr = AtDataParserManager.getContentFromJsonStr(content.getContent());
                if (contentFromJsonStr != null) {
                    result = mSendCallback.onSendAtMsg(contentFromJsonStr.elements, msgInfo);
                } else {
                    result = mSendCallback.onSendText(content.getContent(), msgInfo);
                }
            } else {
                result = mSendCallback.onSendText(content.getContent(), msgInfo);
            }
        }
        // The boxes are cleared only when the callback accepted the message. Clearing runs the
        // text watchers, which hide the send button and report typing again.
        if (result) {
            try {
                mInputEdit.getEditableText().clear();
                if (null != mTranslateResultEdit) {
                    mTranslateResultEdit.getEditableText().clear();
                }
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
            mAtTranslatedContent = null;
            mTranslateResultAfterChanged = null;
        }
        if (mSendCallback == null) {
            trackSendCallbackNull(msgInfo.getTrackFrom());
        }
        // The reply quote is reset whether or not the send succeeded.
        if (null != mReplyControl) {
            mReplyControl.reset();
        }
        TrackMap trackMap = new TrackMap("send", String.valueOf(result));
        if (mTranslateCount > 0) {
            trackMap.addMap("translateCount", mTranslateCount);
        }

        BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "Send", trackMap);
    }

    private void setAccioInquiryToggleVisibility(int visibility) {
        if (null == mAccioInquiryToggleView) {
            return;
        }
        // The toggle is forced hidden when the bar is hidden or the switch does not allow
        // inquiries, whatever visibility was asked for.
        if (mHideAiAutoReplyBar || !AccioInquirySwitch.getInstance().canInquire()) {
            mAccioInquiryToggleView.setVisibility(View.GONE);
            return;
        }
        mAccioInquiryToggleView.setVisibility(visibility);
    }
    private void showSendBtn() {
        startExpandAnim(mSendButton);
    }

    private void smoothHideSendBtn() {
        startNarrowAnim(mSendButton);
    }

    /**
     * Skipped while translation is open. showSendBtn, used by the translation result watcher, has
     * no such check.
     */
    private void smoothShowSendBtn() {
        if (hasInputTranslateOpen()) {
            return;
        }
        startExpandAnim(mSendButton);
    }

    private void startExpandAnim(Object obj) {
        // The scale-in animator is loaded once and only retargeted, so two buttons animating at
        // once would share one animator.
        if (mExpandAnimator == null) {
            mExpandAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.chatting_bt_scale_in);
            mExpandAnimator.setInterpolator(mInterpolator);
            mExpandAnimator.addListener(new ChatAnimatorListener(0, View.VISIBLE));
        }
        mExpandAnimator.setTarget(obj);
        mExpandAnimator.start();
    }

    /**
     * 启动发送消息按钮缩小动画
     *
     * @param obj 按钮Object
     */
    private void startNarrowAnim(Object obj) {
        if (mNarrowAnimator == null) {
            mNarrowAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.chatting_bt_scale_out);
            mNarrowAnimator.setInterpolator(mInterpolator);
            mNarrowAnimator.addListener(new ChatAnimatorListener(0, View.GONE));
        }
        mNarrowAnimator.setTarget(obj);
        mNarrowAnimator.start();
    }

    private boolean translateTaskRunning() {
        // Counts only while translation is open, so a leftover flag from a closed translation is
        // ignored.
        return mTranslateTaskRunning && hasInputTranslateOpen();
    }

    private void checkSendButtonOnFocused(View v) {
        // Brings the send button back on focusing the source box when it holds text and no
        // translation is running.
        if (v == mInputEdit && mSendButton.getVisibility() != View.VISIBLE
                && !TextUtils.isEmpty(mInputEdit.getText()) && !translateTaskRunning()) {
            smoothShowSendBtn();
        }
    }

    @Override
    public void checkInputTranslateSupport(String message) {
        // Returns early when translation is already open, for business card links, when no
        // languages are supported, or when the user's language is unknown.
        if (hasInputTranslateOpen()) {
            return;
        }
        if (BusinessCardUtil.isBusinessCardUrl(message)) {
            return;
        }
        Set<String> langKeySet = LanguageModelHelper.getSupportLangKeySet();
        if (langKeySet == null || langKeySet.isEmpty()) {
            return;
        }
        String userLangCode = getInputTranslateFromCode();
        if (TextUtils.isEmpty(userLangCode)) {
            return;
        }
        boolean isShowByTips = ImAbUtils.isTranslateOpenGuideBucket();
        // "en" is considered only in the tips bucket. A key matches when it equals the user code
        // or appears in the lower-cased code, so "zh-CN" matches "zh". Only the first match acts.
        for (String langKey : langKeySet) {
            if ("en".equals(langKey)) {
                if (!isShowByTips) {
                    continue;
                }
            }
            if (userLangCode.equals(langKey)
                    || userLangCode.toLowerCase(Locale.US).contains(langKey)) {
                if (isShowByTips) {
                    TranslateTipsManager.getInstance().checkShowSendTipsMsg(getContext(),
                            getSelfAliId(), getTargetAliId(), getConversationId(), message);
                } else {
                    // The auto-open guide is skipped if already shown, or if less than 3,600,000
                    // ms (one hour) has passed since the last check.
                    if (TranslateUtil.isInputOpenGuideShow()) {
                        return;
                    }
                    // 一小时的展示间隔未到时不展示
                    if (!IntervalChecker.isIntervalPassed(mContext, 1000 * 60 * 60 * 1)) {
                        return;
                    }
                    if (null != mOnInputTranslateListener) {
                        mOnInputTranslateListener.showInputTranslateAutoOpenGuide(userLangCode);
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onLanguageSelectChangedListener(String fromLang, String toLang) {
        setInputLangPairTextView(fromLang, toLang);
    }

    @Override
    public void onInputTranslateAutoOpen(String fromLang, String toLang) {
        // First use inflates the container already visible, with hasTitle false; later uses show
        // it only while the keyboard is up.
        hideAllControl();
        if (mTranslateInputContainer == null) {
            initInputTranslateViews(false);
        } else {
            showInputTranslateView();
        }

        setInputLangPairTextView(fromLang, toLang);
        mInputEdit.setHint(getSendEditHint(true));
    }

    @Override
    public void onInputTranslateManualToggle(boolean openInputTranslate) {
        //切换状态，重新刷新状态
        if (openInputTranslate) {
            hideAllControl();
            showInputTranslateView();
            initInputLanguagePair();
        } else {
            hideInputTranslateView();
        }
        updateVisibilityByKeyboard();
        mInputEdit.setHint(getSendEditHint(openInputTranslate));
    }

    private void hideInputTranslateView() {
        // The views stay inflated; only the flags and the container's visibility change, so
        // reopening needs no second inflation.
        mTranslateTaskRunning = false;
        mIsInputTranslateOpening = false;
        if (mTranslateInputContainer != null) {
            mTranslateInputContainer.setVisibility(View.GONE);
        }
    }

    private void initInputLanguagePair() {
        if (!hasInputTranslateOpen()) {
            return;
        }
        // Filled in asynchronously. Without a saved config the source is the user's language and
        // the target is "zh" for English, otherwise "en": "fr" gives fr to en, and "en" gives en
        // to zh.
        mInputManager.getInputTranslationConfig(getTargetAliId(), getConversationId(), language -> {
            String sourceLang;
            String targetLang;
            if (language == null) {
                sourceLang = getInputTranslateFromCode();
                if ("en".equalsIgnoreCase(sourceLang)) {
                    targetLang = "zh";
                } else {
                    targetLang = "en";
                }
            } else {
                sourceLang = ((LanguageModel) language.first).getLanguageCode();
                targetLang = ((LanguageModel) language.second).getLanguageCode();
            }

            setInputLangPairTextView(sourceLang, targetLang);
        });
    }

    private void analyseTranslateMessage(@Nullable ImMsgInfo msgInfo, String messageId) {
        // The open check also means the language labels were inflated. The languages logged are
        // the labels' upper-cased text, and isEdited is "0" when no extra was attached.
        if (!hasInputTranslateOpen()) {
            return;
        }
        String sLang = mTranslateSourceText.getText().toString();
        String tLang = mTranslateTargetText.getText().toString();
        TrackMap trackMap = new TrackMap("messageId", messageId).addMap("srcLang", sLang).addMap("dstLang", tLang);
        TranslateMessageExtra transMessageExtra = msgInfo != null ? msgInfo.getTransMessageExtra() : null;
        trackMap.addMap("isEdited", transMessageExtra != null ? transMessageExtra.edit : "0");
        BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "InputMessageTranslatedSendSuccess", trackMap);
    }

    private void translateInputTextAfterInput(Editable s) {
        if (!hasInputTranslateOpen()) {
            return;
        }

        // A lone "@" is not sent for translation.
        if ("@".equals(s.toString())) {
            return;
        }
        if (mInputTranslatePresenter == null) {
            return;
        }
        if (mTranslateSourceText == null || mTranslateTargetText == null) {
            return;
        }
        String sLang = mTranslateSourceText.getText().toString();
        String tLang = mTranslateTargetText.getText().toString();
        mInputTranslatePresenter.translateInputText(s, sLang, tLang, getTargetAliId());
    }

    private CharSequence getSendEditHint(boolean isOpen) {
        // Every hint gets a leading space, the same as the translation box hint.
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        if (isOpen) {
            sb.append(getResources().getString(R.string.im_translation_src_input_placeholder_new));
        } else {
            sb.append(getResources().getString(R.string.messenger_chat_entermessage));
        }
        return sb.toString();
    }

    private void startLeftAnim(Object obj) {
        // The slide animators follow the same load-once, retarget pattern as the scale animators.
        if (mLeftXAnimator == null) {
            mLeftXAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.chatting_bt_translation_in);
            mLeftXAnimator.setInterpolator(mInterpolator);
            mLeftXAnimator.addListener(new ChatAnimatorListener(0, View.VISIBLE));
        }
        mLeftXAnimator.setTarget(obj);
        mLeftXAnimator.start();
    }

    private void startRightAnim(Object obj) {
        if (mRightXAnimator == null) {
            mRightXAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.chatting_bt_translation_out);
            mRightXAnimator.setInterpolator(mInterpolator);
            mRightXAnimator.addListener(new ChatAnimatorListener(0, View.GONE));
        }
        mRightXAnimator.setTarget(obj);
        mRightXAnimator.start();
    }

    private void notifyResizeChangeListener(boolean isTranslateInputViewVisible) {
        // true means the panel or translate area is showing, so the bottom spacer is hidden and
        // the listener resizes the chat card.
        if (mInputBottomSpacer != null) {
            mInputBottomSpacer.setVisibility(isTranslateInputViewVisible ? View.GONE : View.VISIBLE);
        }
        if (null != mResizeChangeListener) {
            mResizeChangeListener.onResizeChatCard(isTranslateInputViewVisible);
            mResizeChangeListener.updateFloatMainLayoutVisible();
        }
    }

    private void showTranslateNormalText(EditText editText, String input) {
        // Each non-empty result increments the count and an empty one resets it, so three results
        // in a row give 3.
        editText.setText(EmojiTextView.getSmilySpan(mContext, input));
        editText.setSelection(editText.getText().length());
        if (TextUtils.isEmpty(input)) {
            mTranslateCount = 0;
        } else {
            mTranslateCount++;
        }
    }

    private void appendTextToInputText(CharSequence appendText, EditText editText) {
        // Replaces the current selection, or inserts at the cursor. The bounds check skips boxes
        // with no selection, where the start is -1, or with an out-of-range selection; structured
        // text is inserted with its @-spans.
        if (!TextUtils.isEmpty(appendText) && editText != null) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if (start >= 0 && end >= start && end <= editText.getText().length()) {
                CharSequence charSequence = getCharSequence(appendText);
                editText.getText().replace(start, end, charSequence);
            }
        }
    }

    private void updateVisibilityByKeyboard() {
        // The area above the box counts as occupied when either the keyboard or the panel is up.
        // Occupied hides the toggle and float card and shows the translate container; free does
        // the reverse.
        final boolean isVisible = isKeyboardShowing || isPanelShowing;

        if (mAccioInquiryToggleView != null) {
            setAccioInquiryToggleVisibility(!isVisible ? View.VISIBLE : View.GONE);
        }

        if (mFloatMainLayoutBottom != null) {
            if (!neverDisplayFloatCard) {
                mFloatMainLayoutBottom.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        }

        if (hasInputTranslateOpen()) {
            if (isVisible) {
                showInputTranslateView();
            } else if (mTranslateInputContainer != null) {
                mTranslateInputContainer.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void setOnInputTranslateListener(InputView.OnInputTranslateListener inputTranslateListener) {
        mOnInputTranslateListener = inputTranslateListener;
    }

    /**
     * Watches the source box. mDoDelete marks a change that removed more characters than it added,
     * so that afterTextChanged can clean up broken @-spans.
     */
    public class NormalEditTextWatcher implements TextWatcher {
        private boolean mDoDelete = false;

        private NormalEditTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (count > after) {
                mDoDelete = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            checkIfNeedShowAtDialog(s, start, before, count);
            // An emptied box hides the send button. The show path here fires only when the whole
            // text was set at once from empty; typed text is handled in afterTextChanged.
            if (TextUtils.isEmpty(s)) {
                smoothHideSendBtn();
            } else {
                if (start == 0 && before == 0 && count == s.length()) {
                    smoothShowSendBtn();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The order matters: broken spans are removed first, then the button, paste, counter,
            // callback, typing status and translation steps all see the final text.
            if (mDoDelete) {
                adjustAtDelete(s);
            }
            if (s.length() > 0
                    && mSendButton.getVisibility() != View.VISIBLE
                    && !translateTaskRunning()) {
                smoothShowSendBtn();
            }

            handleEditTextContentFromPaste(s, mInputEdit);

            // From 3900 characters on, the hint shows what is left of 4000; at 3990 it shows "10".
            if (s.length() >= NOTIF_LENGTH) {
                mLengthHint.setText("" + (MAX_LENGTH - s.length()));
            } else {
                mLengthHint.setText("");
            }
            if (mSendCallback != null) {
                mSendCallback.onEditText(s.toString());
            } else {
                trackSendCallbackNull(new TrackFrom("onEditText"));
            }
            // Every change, including the clear after a send, restarts the typing status.
            startInputStatus();
            mDoDelete = false;

            translateInputTextAfterInput(s);
        }
    }

    /**
     * Watches the translation result box. It does the same span and paste cleanup as the source
     * watcher, then updates the send button, and keeps the latest text for sendTextMsg's edited
     * check.
     */
    public class TranslateResultEditWatcher implements TextWatcher {
        private boolean mDoDelete = false;

        private TranslateResultEditWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (count > after) {
                mDoDelete = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            checkIfNeedShowAtDialog(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mDoDelete) {
                adjustAtDelete(s);
            }

            handleEditTextContentFromPaste(s, mTranslateResultEdit);

            mDoDelete = false;
            afterTextChangedByTranslateResult(s);
            // Keeps the live Editable, not a copy, so later edits are visible through this field.
            mTranslateResultAfterChanged = s;
        }

    }

    private void afterTextChangedByTranslateResult(Editable s) {
        // Text in the source box is enough to show the send button, whatever the result box holds.
        if (mSendButton.getVisibility() != View.VISIBLE
                && mInputEdit.length() > 0) {
            // 原始输入框有内容时显示发送按钮
            showSendBtn();
            return;
        }

        if (s.length() > 0) {
            if (mSendButton.getVisibility() != View.VISIBLE
                    && !translateTaskRunning()) {
                showSendBtn();
            }
        } else {
            // The button is hidden only when both boxes are empty.
            if (mSendButton.getVisibility() == View.VISIBLE
                    && mInputEdit.length() == 0) {
                // 内容和original都为空时隐藏send按钮
                smoothHideSendBtn();
            }
        }
    }

    private void trackSendCallbackNull(TrackFrom from) {
        // Records the calling step and the host context's class name, so a send that found no
        // callback can be traced.
        ImUtils.monitorUT("ChatInputView", new TrackMap("case","SendCallbackNull")
                .addMap(from).addMap("context", getContext() != null ? getContext().getClass().getSimpleName():""));
        if(ImLog.debug()){
            ImLog.eMsg(TAG, "SendCallbackNull trackFrom=" + from);
        }
    }

    /**
     * 上报正在输入状态，并在超时后自动停止
     */
    private void startInputStatus() {
        // The typing status is debounced: each call cancels the pending stop and reposts it, so
        // edits at 0 s and 3 s report stopped at 8 s.
        if (mPresenterChat != null) {
            mPresenterChat.setInputStatus(1);
        }
        mHandler.removeCallbacks(mTypingStopTask);
        mHandler.postDelayed(mTypingStopTask, TYPING_AUTO_CANCEL_DELAY);
    }

    private void stopInputStatus() {
        // Cancels the pending stop before sending status 0, so the stop is not reported twice.
        mHandler.removeCallbacks(mTypingStopTask);
        if (mPresenterChat != null) {
            mPresenterChat.setInputStatus(0);
        }
    }

    /**
     * Initialized before the constructor body runs init, so the handler paths that use it never
     * see null.
     */
    private final Runnable mTypingStopTask = () -> stopInputStatus();

    private void adjustCursor(EditText editText, int selStart, int selEnd) {
        Editable text = editText.getText();
        if (text == null) {
            return;
        }

        // A collapsed cursor is moved only when it falls inside a span. For a range, both ends are
        // moved independently.
        int newSelStartPos = getNewCursorPos(text, selStart);
        if (selStart == selEnd) {
            if (newSelStartPos != selStart) {
                editText.setSelection(newSelStartPos);
            }
            return;
        }

        int newSelEndPos = getNewCursorPos(text, selEnd);
        if (newSelStartPos != selStart || newSelEndPos != selEnd) {
            editText.setSelection(newSelStartPos, newSelEndPos);
        }
    }

    private int getNewCursorPos(Editable editable, int curPos) {
        // Positions at either end of the text are never inside a span.
        if (curPos == editable.length()) {
            return curPos;
        }
        if (curPos == 0) {
            return curPos;
        }

        AtSpan[] spans = editable.getSpans(0, editable.length(), AtSpan.class);
        if (spans == null || spans.length <= 0) {
            return curPos;
        }
        for (AtSpan span : spans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            // A cursor inside a span goes to the nearer edge, with ties going to the start. For a
            // span from 5 to 12, position 9 (18 > 17) goes to 12 and position 8 (16 < 17) goes to
            // 5.
            if (curPos > spanStart && curPos < spanEnd) {
                if (curPos * 2 > (spanStart + spanEnd)) {
                    return spanEnd;
                }
                return spanStart;
            }

        }
        return curPos;
    }

    private void adjustAtDelete(Editable s) {
        AtSpan[] spans = s.getSpans(0, s.length(), AtSpan.class);
        if (spans != null) {
            for (AtSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                // A span whose range no longer matches its display text lost part of it, so the
                // rest is removed as well: backspacing "@Ann " to "@Ann" (4 instead of 5) deletes
                // the whole mention.
                if (end - start != span.display.length()) {
                    //删掉的是span里的一部分，则直接删除整个span
                    s.delete(start, end);
                }
            }
        }
    }

    private EditText getUserInputtingEditText() {
        // With translation open, text goes to the result box unless the source box was the last to
        // be focused, including when nothing has been focused yet.
        if (hasInputTranslateOpen()) {
            return mLastFocusEditText != mInputEdit ? mTranslateResultEdit : mInputEdit;
        } else {
            return mInputEdit;
        }
    }

    @Override
    public void displayAddressChooser(int i, String s, String s1) {
        KPSwitchConflictUtil.showPanel(mPanelFrameLayout);
        mInputEdit.clearFocus();
        if (null != mTranslateResultEdit) {
            mTranslateResultEdit.clearFocus();
        }
        notifyResizeChangeListener(true);
    }

    @Override
    public void displayQuickReplyLayout() {
        KPSwitchConflictUtil.showPanel(mPanelFrameLayout);
        notifyResizeChangeListener(true);
    }

    @Override
    public void onChanged(boolean isReplying) {
        // Starting a reply hides the float card and sets the latch, so it stays hidden afterwards.
        // Cancelling only logs.
        if (isReplying) {
            // 回复状态时自动关闭float card
            setFloatCardViewVisibility(View.GONE);
            neverDisplayFloatCard = true;
        } else {
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Reply_Cancel");
        }
    }

    private void handleLongTextDraft() {
        // Acts only when the source box has lost focus.
        if (!mInputEdit.hasFocus()) {
            //无焦点时隐藏长文按钮
            mLongTextDraftIcon.setVisibility(View.GONE);
            mLongTextExpand.setVisibility(View.GONE);
        }
    }

    /**
     * Created by openCamera for the camera permission request. On success it launches the camera;
     * denial and "don't ask again" each show a toast.
     */
    public class TakePhotoPermissionListener implements OnPermissionResultListener {

        private TakePhotoPermissionListener() {
        }

        @Override
        public void onSucceed(@NonNull String[] permissions) {
            launchCamera();
        }

        @Override
        public void onFailed(@NonNull String[] permissions) {
            AccioDPLToast.showText(getContext(), "Camera permission is required to take a photo.");
        }

        @Override
        public void onNotAskAgain(@NonNull String[] permissions) {
            AccioDPLToast.showText(getContext(), "Camera permission is required. Please allow it in settings.");
        }

        private void launchCamera() {
            // Permission is checked again before launching. A missing camera app does nothing, and
            // a failure to create the file or start the camera shows a toast.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageOrVideoFile();
                        } catch (IOException ex) {
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The camera writes the full photo to this file's content URI, and the
                            // 7002 result branch reads it back through mCurrentPhotoFile.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileHelper.getFileUri(getContext(), photoFile));
                            if (null != mSendCallback) {
                                // Without a send callback the camera is not started, even though
                                // the file was already created.
                                mSendCallback.startActivityForResult(takePictureIntent, 7002);
                            }
                        } else {
                            AccioDPLToast.showText(getContext(), "Unable to open the camera.");
                        }
                    }
                } catch (Exception e) {
                    ImLog.eMsg(TAG, "launchCamera failed: " + e.getMessage());
                    AccioDPLToast.showText(getContext(), "Unable to open the camera.");
                }
            } else {
                AccioDPLToast.showText(getContext(), "Camera permission is required.");
            }
        }

        /**
         * Creates an empty file in the public DCIM folder, named "JPEG_" plus a timestamp, an
         * underscore, random digits from createTempFile and ".jpg", and stores it in
         * mCurrentPhotoFile as a side effect.
         */
        private File createImageOrVideoFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = EnvironmentCompat.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            mCurrentPhotoFile = image;
            return image;
        }
    }


    //输入框监听
    private final TextWatcher mNormalEditTextWatcher = new NormalEditTextWatcher();

    /**
     * Both watchers are field initializers, so they are assigned before the constructor body calls
     * init, even though they are declared at the end of the class.
     */
    private final TextWatcher mTranslateResultEditWatcher = new TranslateResultEditWatcher();

}
