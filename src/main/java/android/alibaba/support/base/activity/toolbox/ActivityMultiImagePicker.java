/*
 * Lets the user pick images or videos from device media and returns the result to the caller
 * started for result. The static starters build an Intent whose extras onCreate copies into
 * fields, with an optional CommonImagePickerModel overriding several of them. onCreate then
 * requests media permissions; each permission result re-reads the actual grants, updates the
 * permission tips and, on success, adds a FragmentMultiImagePicker opened on the album bucket
 * saved in preferences. Tapping the toolbar title toggles a FragmentMultiAlbum over the picker.
 * Picking an album hides that list, saves the bucket and passes its id to the picker, while a
 * back-press callback is enabled only while the list is visible.
 */
package android.alibaba.support.base.activity.toolbox;

import android.Manifest;
import android.alibaba.image.sdk.pojo.CommonImagePickerModel;
import android.alibaba.image.sdk.pojo.VideoPickerModel;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentSecondaryActivity;
import android.alibaba.support.base.activity.toolbox.data.model.AlbumItem;
import android.alibaba.support.base.activity.toolbox.fragment.FragmentMultiAlbum;
import android.alibaba.support.base.activity.toolbox.fragment.FragmentMultiImagePicker;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.darkmode.DarkModeManager;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import unnamed.PreferenceHelper;
import unnamed.GlideConfig;
import unnamed.SdkVersion;
import unnamed.ToastHelper;
import unnamed.StatusBarHelper;
import unnamed.MediaPermissionUtil;

/**
 * 选择多张图片界面
 */
public class ActivityMultiImagePicker extends ParentSecondaryActivity
        implements FragmentMultiAlbum.OnAlbumPickListener, View.OnClickListener {

    /**
     * Intent extra keys read in onCreate. When absent, camera, album and crop default to true and
     * auto-rotate to false, and the three enable flags are forced to true whenever video is needed
     * or only video is picked.
     */
    private static final String INTENT_ENABLE_CAMERA = "_name_enable_camera";
    private static final String INTENT_ENABLE_ALBUM = "_name_enable_album";
    private static final String INTENT_ENABLE_CROP_IMAGE = "_name_enable_crop_image";
    private static final String INTENT_AUTO_ROTATE_IMAGE = "_name_auto_rotate_image";
    private static final String INTENT_EXTRA_PARAMS = "_name_extra_params";
    /**
     * The only value setSourcPage compares against to turn mFromImageSearchPage on.
     */
    private static final String SOURCE_PAGE_FROM_IMAGE_SEARCH = "source_page_from_image_search";
    /**
     * Read by getPageInfo as the tracking page name, which falls back to "multiImagePicker" when
     * this extra is missing or empty.
     */
    public static final String INTENT_PAGE_NAME = "page_name";

    /** 最后选中的AlbumId */
    private static final String IMAGE_PICKER_BUCKET_ID = "image_picker_bucket_id";
    /** 最后选中的相册名 */
    private static final String IMAGE_PICKER_BUCKET_NAME = "image_picker_bucket_name";
    /**
     * Key for a parcelable CommonImagePickerModel. When present, its fields replace source page,
     * need-video, max pick size, original-image flag and video duration taken from the separate
     * extras.
     */
    private static final String INTENT_IMAGE_PICKER_COMMON_ARGS = "image_picker_common_args";
    /** 支持视频 */
    private static final String _NAME_NEED_VIDEO = "_name_need_video";
    /** 仅选择视频 */
    private static final String _NAME_PICK_ONLY_VIDEO = "_name_pick_only_video";
    /** 视频时长 */
    private static final String _NAME_VIDEO_MAX_DURATION = "_name_video_max_duration";
    /** 是否从搜图页面进入 */
    private static boolean mFromImageSearchPage;
    /** 主要页面 */
    private FragmentMultiImagePicker mPickerFragment;
    /** 相册列表 */
    private FragmentMultiAlbum mAlbumsFragment;
    /** 顶部导航 */
    private TextView mNavText;
    /**
     * Arrow beside the toolbar title: switchFragment sets the up arrow when the album list opens,
     * and hideAlbumsFragment sets the down arrow.
     */
    private ImageView mNavIcon;

    /** 是否需要拍照布局 */
    private boolean mEnableCamera = true;
    /** 是否显示相册布局 */
    private boolean mEnableAlbum = true;
    /** 是否图片裁切 */
    private boolean mEnableCropImage = true;
    /** 是否需要自动旋转 */
    private boolean mAutoRotate = false;
    /** 扩展字段 */
    private String mExtraParamsString = null;
    /** 来源页 */
    private String mSourcePage = null;
    /** 入参界面已勾选的图片列表 */
    private ArrayList<String> mPickedArray;
    /**
     * album fragment侧滑返回监听事件
     * 点击back键,回到picker页面
     */
    private OnBackPressedCallback mAlbumsInterceptCallback;
    // 展开权限请求的提示按钮
    private View permissionTipViewExpand;
    // 获取图片权限的提示按钮
    private View manageUserSelectedPhotoTipView;
    /**
     * Tapping this text starts the partial-access request in showManageUserSelectedGuide.
     */
    private TextView tv_manage_user_selected;
    // 是否需要显示管理用户选择的图片指引
    private boolean mIsNeedShowManageUserSelectedGuide;
    // 是否成功获取图片权限
    private boolean mIsPermissionSuccess;

    /**
     * Set from _NAME_NEED_VIDEO or the common model. It is passed to both fragments and added to
     * every monitor event this class sends.
     */
    private boolean mNeedVideo = false;

    /**
     * Only the startVideoPicker intents set this; like mNeedVideo, it forces camera, album and
     * crop on in onCreate.
     */
    private boolean mOnlyVideo = false;

    /**
     * Only the common model can change this; otherwise it stays true and goes to the picker
     * fragment.
     */
    private boolean mEnableOriginalImage = true;

    /**
     * The default of 5 matches the fallback for "_name_image_picked_max_size"; onCreate always
     * overwrites it from the model or from that extra.
     */
    private int mMaxPickSize = 5;

    /**
     * 视频最大时长
     */
    private int mMaxDuration = 0;

    /**
     * Default result listener for the main media request. Every outcome calls
     * defaultCheckPermissionCallback, which re-reads the grants actually held rather than trusting
     * the callback arrays, so, for example, a granted user-selected permission can still open the
     * picker after full image and video access was denied.
     */
    private OnPermissionResultListener mDefaultPermissionResultListener = new OnPermissionResultListener() {
        @Override
        public void onSucceed(String[] allGrantedPermissions) {
            defaultCheckPermissionCallback();
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                Arrays.toString(allGrantedPermissions);
            }
        }

        @Override
        public void onFailed(String[] deniedPermissions) {
            defaultCheckPermissionCallback();
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                Arrays.toString(deniedPermissions);
            }
            // Failed and not-ask-again outcomes are reported to the monitor with the denied list
            // and the need-video flag.
            MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("case", "ActivityPickCheckPermissionFailed").addMap("needVideo", mNeedVideo)
                    .addMap("permission", Arrays.toString(deniedPermissions)));
        }

        @Override
        public void onNotAskAgain(String[] deniedPermissions) {
            // Passing true lets the callback show a rationale dialog if access is still missing,
            // because the system no longer prompts for these permissions.
            defaultCheckPermissionCallback(true);
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                Arrays.toString(deniedPermissions);
            }
            MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("case", "ActivityPickCheckPermissionNotAskAgain").addMap("needVideo", mNeedVideo)
                    .addMap("permission", Arrays.toString(deniedPermissions)));
        }
    };

    /**
     * 管理用户选择图片
     */
    private void showManageUserSelectedGuide() {
        // Success means everything requested was granted. Failure and not-ask-again both go to
        // manageUserSelectedGuideForAllowOther, which reads the current grants to decide what to
        // do.
        OnPermissionResultListener resultListener = new OnPermissionResultListener() {
            @Override
            public void onSucceed(String[] allGrantedPermissions) {
                manageUserSelectedGuideForAllowAll();
            }

            @Override
            public void onFailed(String[] deniedPermissions) {
                manageUserSelectedGuideForAllowOther();
            }

            @Override
            public void onNotAskAgain(String[] deniedPermissions) {
                manageUserSelectedGuideForAllowOther();
            }
        };

        // If the helper returns null or an empty list, nothing is requested and the tips stay as
        // they are.
        List<String> permissionList = MediaPermissionUtil.buildPartialAccessPermissions(getApplicationContext(), false);
        if (permissionList == null || permissionList.size() == 0) {
            return;
        }

        checkPermissionForWindow(null, resultListener, false, true, permissionList.toArray(new String[permissionList.size()]));
    }

    /**
     * After a full grant, refresh the partial-access tip and reset the picker to the default view
     * through backToAllAndRefresh.
     */
    private void manageUserSelectedGuideForAllowAll() {
        initManageUserSelectedPhoto();
        backToAllAndRefresh();
    }

    /**
     * Reads the grants directly. If user-selected is granted while both images and video are
     * denied, access is partial and the picker is reset so the new selection shows. If none of the
     * three is granted, mIsPermissionSuccess is cleared and the request tip shown. Any other mix,
     * such as images granted, changes nothing here.
     */
    private void manageUserSelectedGuideForAllowOther() {
        Context context = getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)) {
            // 部分权限
            backToAllAndRefresh();
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) != PackageManager.PERMISSION_GRANTED
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)) {
            // 无权限
            mIsPermissionSuccess = false;
            initRequestPermissionTip();
        }
    }

    /**
     * The target field is static, so the value stays across instances and applies to the next
     * picker shown; showUIByOnPermissionSuccess passes it on. Any other value, including null,
     * clears it.
     */
    public static void setSourcPage(String sourcPage) {
        ActivityMultiImagePicker.mFromImageSearchPage = SOURCE_PAGE_FROM_IMAGE_SEARCH.equals(sourcPage);
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    /**
     * The callback starts disabled so back normally leaves the activity; switchFragment enables it
     * while the album list is shown, and hideAlbumsFragment disables it. It is registered with
     * this activity as lifecycle owner, and it must exist before either of those methods runs,
     * because both call setEnabled on it.
     */
    private void registerBackPressedCallbacks() {
        mAlbumsInterceptCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                hideAlbumsFragment();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, mAlbumsInterceptCallback);
    }

    /**
     * Passes a freshly built AlbumItem. When its bucket name is null, onAlbumPicked stores an
     * empty bucket id, the same value used when no album was saved before.
     */
    public void backToAllAndRefresh() {
        onAlbumPicked(new AlbumItem());
    }

    @Override
    public int getLayoutContent() {
        return R.layout.image_activity_multi_image_picker;
    }

    @Override
    public int getToolbarLayout() {
        return R.layout.toolbar_with_choose_menu;
    }

    @Override
    public boolean isNavIconLeftBack() {
        return false;
    }

    /**
     * Image-only picker with the onCreate defaults: camera, album and crop on, auto-rotate off.
     */
    public static void startMultiImagePicker(@NonNull Activity activity, int requestCode, ArrayList<String> pickedArray, int maxPickSize) {
        activity.startActivityForResult(buildMultiImagePicker(activity, pickedArray, maxPickSize, false), requestCode);
    }

    /**
     * Same as above, but with explicit flags. extraParams travels as its JSON string and reaches
     * the picker fragment as a string.
     */
    public static void startMultiImagePicker(@NonNull Activity activity, int requestCode, ArrayList<String> pickedArray, int maxPickSize
            , boolean enableCamera, boolean enableAlbum, boolean enableCropImage, boolean autoRotate, JSONObject extraParams) {
        activity.startActivityForResult(buildMultiImagePicker(activity, pickedArray, maxPickSize, false
                , enableCamera, enableAlbum, enableCropImage, autoRotate, extraParams), requestCode);
    }

    /**
     * Builds with needVideo true, then adds the only-video flag and the model's duration. Because
     * needVideo is set, onCreate forces camera, album and crop on.
     */
    public static void startVideoPicker(@NonNull Activity activity, int requestCode, VideoPickerModel videoPickerModel) {
        Intent intent = buildMultiImagePicker(activity, videoPickerModel.getImagesPicked(), videoPickerModel.getMaxPickSize(), true);
        intent.putExtra(_NAME_PICK_ONLY_VIDEO, true);
        intent.putExtra(_NAME_VIDEO_MAX_DURATION, videoPickerModel.getDuration());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @param fragment        当前页面fragment
     * @param requestCode     请求码
     * @param pickedArray     选中列表
     * @param maxPickSize     最多可选张数
     */
    public static void startMultiImagePicker(@NonNull Fragment fragment, int requestCode, ArrayList<String> pickedArray, int maxPickSize) {
        // The result is delivered to the fragment's onActivityResult instead of the host
        // activity's.
        fragment.startActivityForResult(buildMultiImagePicker(fragment.getContext(), pickedArray, maxPickSize, false), requestCode);
    }

    public static void startVideoPicker(@NonNull Fragment fragment, int requestCode, VideoPickerModel videoPickerModel) {
        Intent intent = buildMultiImagePicker(fragment.getContext(), videoPickerModel.getImagesPicked(), videoPickerModel.getMaxPickSize(), true);
        intent.putExtra(_NAME_PICK_ONLY_VIDEO, true);
        intent.putExtra(_NAME_VIDEO_MAX_DURATION, videoPickerModel.getDuration());
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Neither the max-size extra nor the need-video extra is set here; onCreate takes both from
     * the model instead.
     */
    public static Intent buildMultiImagePicker(Context context, ArrayList<String> pickedArray, CommonImagePickerModel commonImagePickerModel) {
        Intent intent = new Intent(context, ActivityMultiImagePicker.class);
        intent.putStringArrayListExtra("_name_image_picked", pickedArray);
        intent.putExtra(INTENT_IMAGE_PICKER_COMMON_ARGS, commonImagePickerModel);
        return intent;
    }

    /**
     * Minimal intent; every flag not put here falls back to its default in onCreate.
     */
    public static Intent buildMultiImagePicker(Context context, ArrayList<String> pickedArray, int maxPickSize, boolean needVideo) {
        Intent intent = new Intent(context, ActivityMultiImagePicker.class);
        intent.putExtra("_name_image_picked_max_size", maxPickSize);
        intent.putStringArrayListExtra("_name_image_picked", pickedArray);
        intent.putExtra(_NAME_NEED_VIDEO, needVideo);
        return intent;
    }

    public static Intent buildMultiImagePicker(Context context, ArrayList<String> pickedArray, int maxPickSize, boolean needVideo
            , boolean enableCamera, boolean enableAlbum, boolean enableCropImage, boolean autoRotate, JSONObject extraParams) {
        Intent intent = new Intent(context, ActivityMultiImagePicker.class);
        intent.putExtra("_name_image_picked_max_size", maxPickSize);
        intent.putStringArrayListExtra("_name_image_picked", pickedArray);
        intent.putExtra(_NAME_NEED_VIDEO, needVideo);
        intent.putExtra(INTENT_ENABLE_CAMERA, enableCamera);
        intent.putExtra(INTENT_ENABLE_ALBUM, enableAlbum);
        intent.putExtra(INTENT_ENABLE_CROP_IMAGE, enableCropImage);
        intent.putExtra(INTENT_AUTO_ROTATE_IMAGE, autoRotate);

        // A null extraParams leaves the extra absent, so mExtraParamsString stays null.
        if (extraParams != null) {
            intent.putExtra(INTENT_EXTRA_PARAMS, extraParams.toString());
        }
        return intent;
    }

    /**
     * Toggles the album list. It does nothing while the picker fragment is missing, which is the
     * case until permission succeeds. The album fragment is created once and afterwards reused
     * through show and hide.
     */
    private void switchFragment() {
        if (mAlbumsFragment != null && mAlbumsFragment.isShown()) {
            hideAlbumsFragment();
        } else {
            if (mPickerFragment == null) return;
            mNavIcon.setImageResource(R.drawable.ic_toolbar_choose_arrow_up);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Enter animation only for the album list; 0 leaves the hidden picker without an exit
            // animation.
            transaction.setCustomAnimations(R.anim.albums_from_top_in, 0);
            if (mAlbumsFragment == null) {
                mAlbumsFragment = FragmentMultiAlbum.newInstance(mNeedVideo);
                mAlbumsFragment.setOnAlbumPickListener(this);
                // commitNowAllowingStateLoss runs the transaction synchronously, so isShown and
                // the fragments' visibility are updated before the method returns, and it does not
                // throw if state was already saved.
                transaction.add(R.id.content_body, mAlbumsFragment)
                        .hide(mPickerFragment)
                        .commitNowAllowingStateLoss();
            } else {
                transaction.show(mAlbumsFragment)
                        .hide(mPickerFragment)
                        .commitNowAllowingStateLoss();
            }
            //相册列表fragment,点击返回,回到picker页面
            mAlbumsInterceptCallback.setEnabled(true);
        }
    }

    /**
     * Shows the picker in its own transaction first, then hides the album list with its exit
     * animation in a second one. Back handling always returns to the activity afterwards.
     */
    private void hideAlbumsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mNavIcon.setImageResource(R.drawable.ic_toolbar_choose_arrow_down);
        fragmentManager.beginTransaction()
                .show(mPickerFragment)
                .commitNowAllowingStateLoss();
        if (mAlbumsFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(0, R.anim.albums_from_top_out);
            transaction.hide(mAlbumsFragment).commitNowAllowingStateLoss();
        }
        mAlbumsInterceptCallback.setEnabled(false);
    }

    /**
     * Called by the album list and by backToAllAndRefresh; the list is hidden first, so even a
     * null item closes it. Example: name "Camera" with id "123" sets the title to Camera, saves
     * both and moves the picker to "123". A null name shows the generic album title and saves both
     * values as empty strings, so the next launch opens the default view.
     */
    @Override
    public void onAlbumPicked(AlbumItem albumItem) {
        hideAlbumsFragment();
        if (albumItem == null) {
            // A null item only shows the failure toast; preferences and the picker keep their
            // previous bucket.
            ToastHelper.showToast(this, R.string.common_failed);
            return;
        }
        String bucketId = albumItem.getBucketId();
        String bucketName = albumItem.getBucketName();
        if (bucketName != null) {
            mNavText.setText(bucketName);
        } else {
            mNavText.setText(R.string.common_album);
            bucketId = "";
            bucketName = "";
        }
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(this);
        editor.putString(IMAGE_PICKER_BUCKET_ID, bucketId);
        editor.putString(IMAGE_PICKER_BUCKET_NAME, bucketName);
        editor.apply();

        mPickerFragment.setBucketId(bucketId);
        // The monitor gets the item's raw bucket id, which may be null, but the normalized bucket
        // name.
        MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("case", "ImageAlbumPick").addMap("bucketId", albumItem.getBucketId())
                .addMap("bucketName", bucketName));
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_Picture_Album");
    }

    @Override
    public void onBackTrackEvent() {
        // Sends the cancel click with this page's tracking info.
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_Picture_Cancel");
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar choose layout is registered with this listener, in onCreate.
        if (v.getId() == R.id.id_toolbar_choose_layout) {
            switchFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the slide-from-bottom window animations.
        overridePendingTransition(R.anim.anim_window_slide_bottom_in, R.anim.anim_window_slide_bottom_out);
        Intent intent = getIntent();
        // Without an intent nothing can be configured, so the activity closes before any view is
        // touched.
        if (intent == null) {
            finish();
            return;
        } else {
            mNeedVideo = intent.getBooleanExtra(_NAME_NEED_VIDEO, false);
            mOnlyVideo = intent.getBooleanExtra(_NAME_PICK_ONLY_VIDEO, false);
            // These defaults apply only when the extras are absent.
            mEnableCamera = intent.getBooleanExtra(INTENT_ENABLE_CAMERA, true);
            mEnableAlbum = intent.getBooleanExtra(INTENT_ENABLE_ALBUM, true);
            mEnableCropImage = intent.getBooleanExtra(INTENT_ENABLE_CROP_IMAGE, true);
            mAutoRotate = intent.getBooleanExtra(INTENT_AUTO_ROTATE_IMAGE, false);
            mExtraParamsString = intent.getStringExtra(INTENT_EXTRA_PARAMS);
            mMaxDuration = intent.getIntExtra(_NAME_VIDEO_MAX_DURATION, 0);
            mPickedArray = intent.getStringArrayListExtra("_name_image_picked");
            // The model is read after the single extras, so it overrides mNeedVideo and
            // mMaxDuration. Example: an extra duration of 15 with a model duration of 30 leaves
            // 30. mOnlyVideo, camera, album, crop and rotate still come from the extras.
            CommonImagePickerModel commonImagePickerModel = intent.getParcelableExtra(INTENT_IMAGE_PICKER_COMMON_ARGS);
            if (commonImagePickerModel != null) {
                mSourcePage = commonImagePickerModel.sourcePage;
                mNeedVideo = commonImagePickerModel.isNeedVideo;
                mMaxPickSize = commonImagePickerModel.maxPickSize;
                mEnableOriginalImage = commonImagePickerModel.enableOriginalImage;
                mMaxDuration = commonImagePickerModel.videoMaxDuration;
            } else {
                // Without a model, the max size comes from the extra, with a fallback of 5.
                int pMaxSize = intent.getIntExtra("_name_image_picked_max_size", 5);
                mMaxPickSize = pMaxSize;
            }
            // Example: a startVideoPicker intent (need-video and only-video) that also asked for
            // no camera still ends with camera, album and crop all true.
            if (mNeedVideo || mOnlyVideo) {
                mEnableCamera = true;
                mEnableAlbum = true;
                mEnableCropImage = true;
            }
        }

        //显示标题和导航
        if (getSupportActionBar() != null) {
            // The title is cleared because the toolbar's choose layout shows the album name
            // instead.
            getSupportActionBar().setTitle("");
        }
        mNavText = (TextView) findViewById(R.id.id_toolbar_choose_tv);
        mNavIcon = (ImageView) findViewById(R.id.id_toolbar_choose_arrow);
        // Caps the width of long album names at 10 ems.
        mNavText.setMaxEms(10);
        findViewById(R.id.id_toolbar_choose_layout).setOnClickListener(this);


        permissionTipViewExpand = findViewById(R.id.album_request_permission_expand);
        manageUserSelectedPhotoTipView = findViewById(R.id.album_request_user_selected);
        tv_manage_user_selected = findViewById(R.id.tv_manage_user_selected);
        tv_manage_user_selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageUserSelectedGuide();
            }
        });

        permissionTipViewExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermission();
            }
        });

        // Both tips start hidden; the permission callback decides which to show.
        permissionTipViewExpand.setVisibility(View.GONE);
        manageUserSelectedPhotoTipView.setVisibility(View.GONE);
        checkPermission();

        // On API level 35 or higher in the seller app, a light status bar is requested only when
        // dark mode is off.
        if (Build.VERSION.SDK_INT >= 35 && SourcingBase.getInstance().getRuntimeContext().isSellerApp()) {
            StatusBarHelper.setLightStatusBar(getWindow(), !DarkModeManager.getDarkModeInstance().isDarkMode());
        }
        // Registered last, but before any toolbar tap can reach switchFragment, which needs the
        // callback.
        registerBackPressedCallbacks();
    }

    /**
     * Requests the full media permission list with the default listener. It runs on create and
     * again each time the expand tip is tapped to retry.
     */
    private void checkPermission() {
        List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getApplicationContext(), false, true);
        String[] permissionArray = permissionList.toArray(new String[permissionList.size()]);
        checkPermission(mDefaultPermissionResultListener, false, permissionArray);
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (NullPointerException ex) {
            // 忽略 NPE
        }
    }

    private void defaultCheckPermissionCallback() {
        defaultCheckPermissionCallback(false);
    }

    /**
     * Decides access in order: images and video both granted, where supported; else the
     * user-selected permission, when supported and enabled; else legacy write or read storage.
     * Example: images denied and user-selected granted, with that mode enabled, gives true, so the
     * picker loads and the partial-access tip shows.
     */
    private void defaultCheckPermissionCallback(boolean showDialog) {

        boolean enable = false;
        Context context = getApplicationContext();

        if (SdkVersion.supportsReadMediaPermissions() && MediaPermissionUtil.checkAllPermissions(context, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO})) {
            enable = true;
        } else if (SdkVersion.supportsUserSelectedPermission() && SdkVersion.isUserSelectedPermissionEnabled(context)) {
            enable = MediaPermissionUtil.checkAllPermissions(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        } else {
            enable = MediaPermissionUtil.checkAllPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || MediaPermissionUtil.checkAllPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        mIsPermissionSuccess = enable;
        // The partial-access tip is refreshed on every result, whether or not access was obtained.
        initManageUserSelectedPhoto();
        if (enable) {
            showUIByOnPermissionSuccess();
        } else {
            initRequestPermissionTip();
            // Only the not-ask-again path passes true, so the rationale dialog appears only after
            // the system stops prompting.
            if (showDialog) {
                List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getApplicationContext(), false, true);
                String[] permissionArray = permissionList.toArray(new String[permissionList.size()]);
                showPermissionRationaleDialog(permissionArray);
            }
        }
    }

    /**
     * 显示或隐藏管理已选图片的提示
     */
    private void initManageUserSelectedPhoto() {
        // The tip is visible exactly when the helper reports partial access.
        mIsNeedShowManageUserSelectedGuide = MediaPermissionUtil.isPartialAccessGranted(getApplicationContext());
        if (mIsNeedShowManageUserSelectedGuide) {
            manageUserSelectedPhotoTipView.setVisibility(View.VISIBLE);
        } else {
            manageUserSelectedPhotoTipView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载UI界面
     */
    private void showUIByOnPermissionSuccess() {
        // Restores the last picked album. An empty or missing id falls back to the generic title
        // and an empty id, without reading the saved name.
        String lastPickedBucketId = PreferenceHelper.getString2(this, IMAGE_PICKER_BUCKET_ID);
        String lastPickedBucketName;
        if (TextUtils.isEmpty(lastPickedBucketId)) {
            lastPickedBucketName = getString(R.string.common_album);
            lastPickedBucketId = "";
        } else {
            lastPickedBucketName = PreferenceHelper.getString2(this, IMAGE_PICKER_BUCKET_NAME);
        }
        mNavText.setText(lastPickedBucketName);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager restores its fragments, so existing instances are
        // adopted here and the album listener is attached again instead of adding duplicates.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof FragmentMultiAlbum) {
                mAlbumsFragment = (FragmentMultiAlbum) fragment;
                mAlbumsFragment.setOnAlbumPickListener(this);
            } else if (fragment instanceof FragmentMultiImagePicker) {
                mPickerFragment = (FragmentMultiImagePicker) fragment;
            }
        }
        // The guard keeps repeated successes, such as a retry or a later full grant, from adding a
        // second picker. newInstance receives every launch setting.
        if (mPickerFragment == null) {
            mPickerFragment = FragmentMultiImagePicker.newInstance(lastPickedBucketId, mMaxPickSize, mPickedArray,
                    mNeedVideo, mOnlyVideo, mMaxDuration, mEnableCamera, mEnableAlbum, mEnableCropImage, mAutoRotate, mEnableOriginalImage, mExtraParamsString,mSourcePage);
            fragmentManager.beginTransaction()
                    .add(R.id.content_body, mPickerFragment)
                    .commitNowAllowingStateLoss();
        }
        // Applied on each success, so the picker gets the current value of the static flag.
        mPickerFragment.setIsFromImageSearch(mFromImageSearchPage);
        // Reports a successful permission check with the restored album and launch settings.
        MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("case", "ActivityPickCheckPermissionSuccess")
                .addMap("bucketId", lastPickedBucketId) // toolbar右侧选中的目录名称数字id
                .addMap("bucketName", lastPickedBucketName) // toolbar右侧选中的目录名称
                .addMap("needVideo", mNeedVideo) // 是否需要选视频
                .addMap("useGlide", GlideConfig.useGlide(mSourcePage)) // 是否使用glide
                .addMap("sourcePage", !TextUtils.isEmpty(mSourcePage) ? mSourcePage : "") // 图片选择页来源
        );
    }

    /**
     * 显示获取图片权限提示按钮
     */
    private void initRequestPermissionTip() {
        // The expand tip is visible whenever access has not been confirmed.
        if (mIsPermissionSuccess) {
            permissionTipViewExpand.setVisibility(View.GONE);
        } else {
            permissionTipViewExpand.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Built lazily once and then cached in mPageTrackInfo for all later tracking calls.
        if (mPageTrackInfo == null) {
            Intent intent = getIntent();
            String pageName = intent.getStringExtra(INTENT_PAGE_NAME);

            if (TextUtils.isEmpty(pageName)) {
                pageName = "multiImagePicker";
            }

            mPageTrackInfo = new PageTrackInfo(pageName);
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }

}
