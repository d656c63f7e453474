/*
 * A full-screen image gallery built on ActGalleryBrowser that adds a bottom action bar, a context
 * menu fed by serialized ImageActionProvider objects, an image edit round-trip and optional AIGC
 * labelling. The static start overloads pack the images, start index and options into intent
 * extras, and initControl reads them back. A save runs from the download button or the menu
 * through startSaveFlow or doSave, then a media-permission check below Android 10, then checkVirus
 * on the file's scan result, then saveImage. saveImage either lets the base class save a bitmap
 * (decorateBitmapForSave may paint the AIGC label on it) or downloads an original URL through
 * SaveImageListener. mSaveWithAigcLabel is written by doSave before a save and read later by the
 * save hooks. The inherited saveImageFinishFlag blocks a new save from the download button until a
 * save callback resets it.
 */
package android.alibaba.support.base.activity.toolbox;

import android.alibaba.image.ActivityImageActionProvider;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.GalleryBrowserParam;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.toolbox.aigc.AigcLabelOverlayView;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.imaging.ImageEditActivity;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nirvana.core.cache.DiskManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.material.pagerindicator.MaterialStylePagerIndicator;
import com.alibaba.intl.android.picture.ActGalleryBrowser;
import com.alibaba.intl.android.picture.widget.LoadableGalleryImageView;
import com.alibaba.intl.android.picture.widget.gesture.GestureImageView;
import com.taobao.orange.OrangeConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.AigcLabelPainter;
import unnamed.BaseDialog;
import unnamed.ContextMenuDialog;
import unnamed.ImageCacheUtils;
import unnamed.MediaPermissionUtil;
import unnamed.ToastHelper;

public class ActivityGalleryBrowserExt extends ActGalleryBrowser {
    public static final String INTENT_IMAGE_ACTION_PROVIDER = "_intent_image_action_provider";
    public static final String INTENT_IMAGE_BIZMODULE = "_intent_image_bizmodule";
    /**
     * Boolean extra; when it is absent, showEdit treats edit as enabled.
     */
    private static final String INTENT_IMAGE_SHOW_EDIT = "_intent_image_show_edit";
    public static final int IMAGE_EDIT_REQUEST_CODE = 100;
    /**
     * Comma-separated page indices that hold AIGC images, for example "0,2"; parsed only when
     * isAigcLabelEnabled allows it.
     */
    private static final String INTENT_AIGC_POSITIONS = "accio_aigc_positions";
    /**
     * String extra, not a boolean: only the text "true", in any case, turns on screen-size loading
     * in applyPreviewRequestSize.
     */
    private static final String INTENT_LOAD_AT_SCREEN_SIZE = "accio_load_at_screen_size";
    /**
     * Prefix for per-page original-image URL extras, so page 3 is read from this prefix followed
     * by "3".
     */
    private static final String INTENT_ORIGINAL_IMAGE_URL_PREFIX = "accio_original_image_url_";

    private MaterialStylePagerIndicator mIndicator;
    private ArrayList<? extends ImageActionProvider> mImageActionProviders;
    /**
     * Set by the first back event so later back events neither set the result again nor call
     * finish twice.
     */
    private boolean backAlreadyPressed = false;

    /**
     * Both warning dialogs are kept in fields so that a new scan result can dismiss a warning that
     * is still showing.
     */
    private ConfirmDialog showPossibleWarning;
    private ConfirmDialog showConfirmWarning;

    /**
     * The most recent menu dialog; onDestroy dismisses it, and startSaveFlow dismisses it before
     * opening its own.
     */
    private ContextMenuDialog mContextMenuDialog;
    /**
     * Page indices whose images are AIGC; it drives the menu labels, the overlay visibility and
     * the label painting at save time.
     */
    private final Set<Integer> mAigcPositions = new HashSet<>();
    /**
     * Written by doSave before every save and read afterwards by decorateBitmapForSave and
     * forceSaveFromBitmap during the base-class save.
     */
    private boolean mSaveWithAigcLabel = true;
    private AigcLabelOverlayView mAigcLabelOverlay;
    private View mBottomContainer;

    /**
     * On API 29 and above it goes straight to the scan check; older versions request the media
     * permissions first. A denied or never-ask-again result does nothing, so the save is simply
     * dropped.
     */
    private void checkSaveImage(final String scanResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkVirus(scanResult);
        } else {
            List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getApplicationContext(), false, true);
            String[] permissionArray = new String[permissionList.size()];
            permissionArray = permissionList.toArray(permissionArray);
            checkPermission(new OnPermissionResultListener() {
                @Override
                public void onSucceed(String[] permissions) {
                    checkVirus(scanResult);
                }

                @Override
                public void onFailed(String[] permissions) {

                }

                @Override
                public void onNotAskAgain(String[] permissions) {

                }
            }, permissionArray);
        }
    }

    /**
     * A null scan result counts as "safe" and matching ignores case. "virus" shows a dialog with
     * only a cancel button and never saves; "warn" saves only when the user confirms; any other
     * value saves at once.
     */
    private void checkVirus(String scanResult) {
        switch (scanResult == null ? "safe" : scanResult.toLowerCase(Locale.ENGLISH)) {
            case "virus": {
                //warnning
                if (showConfirmWarning != null && showConfirmWarning.isShowing()) {
                    showConfirmWarning.dismiss();
                    showConfirmWarning = null;
                }
                showConfirmWarning = new ConfirmDialog(this).setContentText(getString(R.string.attachment_virus_hight_content)).setCancelText(getString(R.string.attachment_virus_hight_confirm));
                showConfirmWarning.setCancelable(true);
                showConfirmWarning.show();

            }
            break;
            case "warn": {
                //warnning
                if (showPossibleWarning != null && showPossibleWarning.isShowing()) {
                    showPossibleWarning.dismiss();
                    showPossibleWarning = null;
                }
                showPossibleWarning = new ConfirmDialog(this).setContentText(getString(R.string.attachment_virus_low_content)).setCancelText(getString(R.string.attachment_virus_low_cancel)).setConfirmText(getString(R.string.attachment_virus_low_continue));
                showPossibleWarning.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
                    @Override
                    public void onDialogClick(int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Saves whichever page is current when the user confirms, not the
                                // page the menu was opened for.
                                saveImage(pager.getCurrentItem());
                                break;
                        }
                    }
                });
                showPossibleWarning.show();

            }
            break;
            default: {
                saveImage(pager.getCurrentItem());
            }
            break;
        }
    }

    /**
     * Shared entry for every save path. It records the label choice, logs the save event with that
     * choice, and then starts the permission and scan checks.
     */
    private void doSave(String scanResult, boolean saveWithAigcLabel) {
        // checkVirus reads pager.getCurrentItem(), so without a pager there is nothing to save.
        if (pager == null) {
            return;
        }
        // This must be set before checkSaveImage, because the save hooks read it later, possibly
        // after asynchronous permission or dialog callbacks.
        mSaveWithAigcLabel = saveWithAigcLabel;
        BusinessTrackInterface.getInstance().trackEventWithParams(getPageInfo(), "2020MC_PicturePreview_Save", new TrackMap("withAigcLabel", String.valueOf(saveWithAigcLabel)));
        checkSaveImage(scanResult);
    }

    /**
     * The "CacheFileList", "PictureIndex" and "showIndicator" keys are shared with the base class
     * and with initControl, which read them back.
     */
    private static Intent buildIntent(Context ctx, ArrayList<CacheFile> cacheFiles, int index, boolean showIndicator) {
        Intent intent = new Intent(ctx, ActivityGalleryBrowserExt.class);
        intent.putExtra("CacheFileList", cacheFiles);
        intent.putExtra("PictureIndex", index);
        intent.putExtra("showIndicator", showIndicator);
        return intent;
    }

    @Deprecated
    public static void start(@NonNull Context ctx, ArrayList<CacheFile> cacheFiles, int index, boolean showIndicator) {
        Intent intent = buildIntent(ctx, cacheFiles, index, showIndicator);
        ctx.startActivity(intent);
    }

    @Deprecated
    public static void start(@NonNull Context ctx, ArrayList<CacheFile> cacheFiles, ArrayList<? extends ImageActionProvider> actionProviders, int index, boolean showIndicator) {
        Intent intent = buildIntent(ctx, cacheFiles, index, showIndicator);
        intent.putExtra(INTENT_IMAGE_ACTION_PROVIDER, actionProviders);
        ctx.startActivity(intent);
    }

    @Deprecated
    public static void start(@NonNull Context ctx, ArrayList<CacheFile> cacheFiles, ArrayList<? extends ImageActionProvider> actionProviders, int index, boolean showIndicator, String bizModule) {
        start(ctx, cacheFiles, actionProviders, index, showIndicator, bizModule, null);
    }

    @Deprecated
    public static void start(@NonNull Context ctx, ArrayList<CacheFile> cacheFiles, ArrayList<? extends ImageActionProvider> actionProviders, int index, boolean showIndicator, String bizModule, Map<String, String> extra) {
        Intent intent = buildIntent(ctx, cacheFiles, index, showIndicator);

        intent.putExtra(INTENT_IMAGE_ACTION_PROVIDER, actionProviders);
        intent.putExtra(INTENT_IMAGE_BIZMODULE, bizModule);
        // Each map entry becomes a string extra. A key that matches a built-in key, such as the
        // AIGC positions or the original-URL prefix, sets that option, and it overwrites any value
        // set above.
        if (extra != null && !extra.isEmpty()) {
            for (Map.Entry<String, String> item : extra.entrySet()) {
                intent.putExtra(item.getKey(), item.getValue());
            }
        }
        ctx.startActivity(intent);

    }

    @Deprecated
    public static void start(@NonNull Activity activity, int requestCode, ArrayList<CacheFile> cacheFiles, int index, boolean showIndicator) {
        Intent intent = buildIntent(activity, cacheFiles, index, showIndicator);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(@NonNull Fragment fragment, int requestCode, ArrayList<CacheFile> cacheFiles, int index, boolean showIndicator) {
        // Does nothing when the fragment is not attached, because no context is available to build
        // the intent.
        if (fragment.getContext() == null) return;
        Intent intent = buildIntent(fragment.getContext(), cacheFiles, index, showIndicator);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * This non-deprecated entry takes all options from GalleryBrowserParam; a null param falls
     * back to the Builder's defaults.
     */
    public static void start(Context ctx, ArrayList<CacheFile> cacheFiles, ArrayList<? extends ImageActionProvider> actionProviders, GalleryBrowserParam galleryBrowserParam) {
        // 使用默认参数时的安全创建方式
        GalleryBrowserParam safeParam = galleryBrowserParam;
        if (galleryBrowserParam == null) {
            safeParam = new GalleryBrowserParam.Builder().build();
        }
        
        Intent intent = buildIntent(ctx, cacheFiles, safeParam.getPosition(), safeParam.isShowIndicator());
        intent.putExtra(INTENT_IMAGE_ACTION_PROVIDER, actionProviders);
        intent.putExtra(INTENT_IMAGE_BIZMODULE, safeParam.getBizModule());
        intent.putExtra(INTENT_IMAGE_SHOW_EDIT, safeParam.isShowEdit());
        Map<String, String> extra = safeParam.getExtras();
        if (extra != null && !extra.isEmpty()) {
            for (Map.Entry<String, String> item : extra.entrySet()) {
                intent.putExtra(item.getKey(), item.getValue());
            }
        }

        // It starts for a result only when the request code is 0 or above and the context is an
        // Activity. Otherwise it is a plain start, even when a request code was given.
        if (safeParam.getRequestCode() >= 0 && ctx instanceof Activity) {
            ((Activity) ctx).startActivityForResult(intent, safeParam.getRequestCode());
        } else {
            // 是否允许使用 App Context 启动页面
            if (safeParam.isAllowAppContext() && ctx instanceof Application) {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        }
    }

    @Override
    public int getInitLayout() {
        return R.layout.layout_activity_image_gallery_browse_ext;
    }

    @Override
    public void initControl() {
        // super runs first because it sets up pager, mImagePagerAdapter and mCacheFiles, which the
        // code below uses.
        super.initControl();
        boolean showIndicator = getIntent().getBooleanExtra("showIndicator", true);
        // An absent extra becomes an empty list, so provider loops only see an empty list instead
        // of null.
        mImageActionProviders = (ArrayList<? extends ImageActionProvider>) getIntent().getSerializableExtra(INTENT_IMAGE_ACTION_PROVIDER);
        if (mImageActionProviders == null) {
            mImageActionProviders = new ArrayList<>();
        }
        mFromBizModule = getIntent().getStringExtra(INTENT_IMAGE_BIZMODULE);

        mIndicator = (MaterialStylePagerIndicator) findViewById(R.id.indicator);

        // The indicator appears only when there are at least two pages and the caller did not turn
        // it off; the default is on.
        if (mImagePagerAdapter.getCount() > 1 && showIndicator) {
            mIndicator.setVisibility(View.VISIBLE);
            mIndicator.setViewPager(pager);
            mImagePagerAdapter.notifyDataSetChanged();
        } else {
            mIndicator.setVisibility(View.GONE);
        }

        mBottomContainer = findViewById(R.id.fl_bottom_container);
        // parseAigcPositions must run before setupAigcLabelOverlay, which returns early on an
        // empty set. mBottomContainer is assigned first because the overlay reads its height.
        parseAigcPositions();
        setupAigcLabelOverlay();

        findViewById(R.id.image_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performDownloadImageClick();
            }
        });

        // The "more" button opens the same menu as a long press on the current page.
        findViewById(R.id.image_more).setOnClickListener(v -> onImageLongClicked(null, pager.getCurrentItem(), null));

        // The history button is hidden in the Accio app. Otherwise it is shown only for chat
        // message images that were not opened from chat history.
        if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
            findViewById(R.id.image_history_list).setVisibility(View.GONE);
        } else if (isFromChat() && !isFromHistory()) {
            ImageView ivHistoryList = (ImageView) findViewById(R.id.image_history_list);
            ivHistoryList.setVisibility(View.VISIBLE);
            ivHistoryList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs each provider whose action name equals the documents title string,
                    // passing an empty CacheFile because the action does not concern the current
                    // image.
                    for (ImageActionProvider provider : mImageActionProviders) {
                        String name = getString(R.string.atm_documents_title);
                        if (TextUtils.equals(name, provider.getActionName(ActivityGalleryBrowserExt.this))) {
                            provider.handleImageAction(ActivityGalleryBrowserExt.this, new CacheFile());
                            BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "2020MC_PicturePreview_MediaList");
                        }
                    }
                }
            });
        }

        // On API 35 and above the indicator and the bottom bar are pushed up by the navigation bar
        // inset. With a 48px inset the indicator's bottom margin is dp2px(40) + 48.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(mBottomContainer, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIndicator.getLayoutParams();
                    params.bottomMargin = ScreenUtils.dp2px(40.0F) + systemBarInsets.bottom;
                    mIndicator.setLayoutParams(params);

                    mBottomContainer.setPadding(
                            view.getPaddingLeft(),
                            view.getPaddingTop(),
                            view.getPaddingRight(),
                            systemBarInsets.bottom
                    );
                    return insets;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout is inflated.
        setTheme(R.style.CustomNoTitle);
        super.onCreate(savedInstanceState);
        registerBackPressedCallbacks();
    }

    private void registerBackPressedCallbacks() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backAlreadyPressed) {
                    return;
                }
                backAlreadyPressed = true;
                Intent data = new Intent();
                // Returns the current page under "_name_index" so the caller can sync its own
                // position, or 0 when there is no pager.
                data.putExtra("_name_index", pager == null ? 0 : pager.getCurrentItem());
                setResult(RESULT_OK, data);
                finish();
                BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "2020MC_PicturePreview_Exit");
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismisses the menu dialog before the window goes away.
        ContextMenuDialog dialog = mContextMenuDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When an edit succeeds, the edited file replaces the current page and the menu reopens
        // for it. All other request codes go to the providers.
        if (requestCode == IMAGE_EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                CacheFile cacheFile = (CacheFile) data.getSerializableExtra("IMAGE_SAVE_CACHE_FILE");
                if (cacheFile != null) {
                    // Tags the file with "CloudDriveFileName:" followed by its local path before
                    // it replaces the current image.
                    cacheFile.setExtraData("CloudDriveFileName:" + cacheFile.getAssetPath());
                    replaceCurrentImage(cacheFile);
                    onImageLongClicked(null, pager.getCurrentItem(), null);
                }
            }
        } else {
            if (mImageActionProviders != null) {
                for (ImageActionProvider provider : mImageActionProviders) {
                    // Only activity-based providers receive results, for example from screens they
                    // started themselves.
                    if (provider instanceof ActivityImageActionProvider) {
                        ((ActivityImageActionProvider) provider).onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public void onImageClicked(LoadableGalleryImageView gifImageView, int currentItem, String pictureFilePath) {
        // A single tap acts like back, so it also returns the page index through the back
        // callback.
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onImageLongClicked(LoadableGalleryImageView gifImageView, int currentItem, String pictureFilePath) {
        if (isFinishing()) {
            return;
        }
        // With no images there is nothing to act on. A non-CacheFile entry at this position also
        // gets no menu.
        if (mCacheFiles == null || mCacheFiles.size() == 0) {
            return;
        }
        Object object = mCacheFiles.get(currentItem);
        if (!(object instanceof CacheFile)) {
            return;
        }

        final CacheFile cacheFile = (CacheFile) object;
        final ContextMenuDialog contextMenuDialog = new ContextMenuDialog(this);
        ArrayList<ImageActionProvider> supportedProviders = new ArrayList<>();
        // Keeps only the providers that support this particular file, in list order.
        if (mImageActionProviders != null && !mImageActionProviders.isEmpty()) {
            int providersSize = mImageActionProviders.size();
            for (int i = 0; i < providersSize; ++i) {
                ImageActionProvider provider = mImageActionProviders.get(i);
                if (provider.isActionSupported(cacheFile)) {
                    supportedProviders.add(provider);
                }
            }
        }

        // Menu order is provider actions first, then one or two save entries, then edit when
        // allowed.
        ArrayList<String> menuItems = new ArrayList<>();
        for (ImageActionProvider provider : supportedProviders) {
            menuItems.add(provider.getActionName(this));
        }

        // AIGC pages get two save choices, with and without the label; other pages get a single
        // save.
        final boolean hasAigc = mAigcPositions.contains(currentItem);
        if (hasAigc) {
            menuItems.add(getString(R.string.accio_aigc_save_with_label));
            menuItems.add(getString(R.string.accio_aigc_save_without_label));
        } else {
            menuItems.add(getString(R.string.common_save));
        }

        if (showEdit()) {
            menuItems.add(getString(R.string.message_list_edit));
        }

        contextMenuDialog.setMenuArray(menuItems);
        // Each click is matched by the item's text. Built-in entries are checked before providers,
        // so a provider named like a built-in entry is never reached.
        contextMenuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String actionName = contextMenuDialog.getItem(position);
                if (TextUtils.equals(actionName, getString(R.string.common_save))) {
                    // A plain save passes true, which has no effect because label painting also
                    // needs the position to be in mAigcPositions.
                    doSave(cacheFile.getScanResult(), true);
                } else if (hasAigc && TextUtils.equals(actionName, getString(R.string.accio_aigc_save_with_label))) {
                    doSave(cacheFile.getScanResult(), true);
                } else if (hasAigc && TextUtils.equals(actionName, getString(R.string.accio_aigc_save_without_label))) {
                    doSave(cacheFile.getScanResult(), false);
                } else if (TextUtils.equals(actionName, getString(R.string.message_list_edit))) {
                    BusinessTrackInterface.getInstance().trackEvent(getPageInfo(), "2020MC_PicturePreview_Edit");
                    // Without a local asset path the image is edited from its remote full URL;
                    // otherwise it is edited from the local file. Either way the output goes to a
                    // new temp path.
                    if (TextUtils.isEmpty(cacheFile.getAssetPath())) {
                        String clipImagePath = generateFilePath();
                        File clipImage = new File(clipImagePath);
                        // Removes a leftover file at the target path before the editor writes
                        // there.
                        if (clipImage.exists()) {
                            clipImage.delete();
                        }
                        ImageEditActivity.startRemote(ActivityGalleryBrowserExt.this, cacheFile.getFullImageUrl(), clipImagePath,IMAGE_EDIT_REQUEST_CODE);
                    } else {
                        String clipImagePath = generateFilePath();
                        ImageEditActivity.startLocal(ActivityGalleryBrowserExt.this, cacheFile.getAssetPath(), clipImagePath, IMAGE_EDIT_REQUEST_CODE);
                    }
                } else {
                    // Every supported provider whose name matches runs, so duplicate names trigger
                    // more than one provider.
                    for (ImageActionProvider provider : supportedProviders) {
                        if (TextUtils.equals(actionName, provider.getActionName(ActivityGalleryBrowserExt.this))) {
                            provider.handleImageAction(ActivityGalleryBrowserExt.this, cacheFile);
                        }
                    }
                }
            }
        });

        contextMenuDialog.show();
        mContextMenuDialog = contextMenuDialog;
    }

    /**
     * Replaces the entry at the current index in place and refreshes the pager so the edited image
     * shows.
     */
    public void replaceCurrentImage( CacheFile cacheFile) {
        mCacheFiles.remove(pager.getCurrentItem());
        mCacheFiles.add(pager.getCurrentItem(), cacheFile);
        mImagePagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void saveImage(final int position) {
        String originalImageUrl = getOriginalImageUrl(position);
        // Falls back to the base-class bitmap save when there is no original URL for this page, or
        // when the AIGC label must be painted onto the bitmap.
        if (TextUtils.isEmpty(originalImageUrl) || forceSaveFromBitmap(position)) {
            super.saveImage(position);
            return;
        }

        saveOriginalImage(position, originalImageUrl);
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public Bitmap decorateBitmapForSave(Bitmap source, int position) {
        if (!mAigcPositions.contains(position) || !mSaveWithAigcLabel) {
            return source;
        }
        return new AigcLabelPainter(this).paint(source);
    }

    @Override
    public boolean forceSaveFromBitmap(int position) {
        return mAigcPositions.contains(position) && mSaveWithAigcLabel;
    }

    @Override
    public boolean shouldUseDownloadedFullImageFile(int position) {
        String originalImageUrl = getOriginalImageUrl(position);
        if (TextUtils.isEmpty(originalImageUrl) || mCacheFiles == null
                || position < 0 || position >= mCacheFiles.size()) {
            return false;
        }
        CacheFile cacheFile = mCacheFiles.get(position);
        return cacheFile != null && TextUtils.equals(originalImageUrl, cacheFile.getFullImageUrl());
    }

    @Override
    public void applyPreviewRequestSize(LoadableGalleryImageView imageView, int position, String imageUrl) {
        if (imageView == null || getIntent() == null) {
            return;
        }
        // Applies only when the screen-size extra is "true" and the URL is remote; local images
        // keep their default request size.
        if (!"true".equalsIgnoreCase(getIntent().getStringExtra(INTENT_LOAD_AT_SCREEN_SIZE))
                || !isRemoteImageUrl(imageUrl)) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Zero or missing metrics leave the view's request size unchanged; otherwise both
        // dimensions are capped at the screen size in pixels.
        if (metrics != null && metrics.widthPixels > 0 && metrics.heightPixels > 0) {
            imageView.setMaxRequiredWidth(metrics.widthPixels);
            imageView.setMaxRequiredHeight(metrics.heightPixels);
            imageView.forceUseMaxRequiredDimension();
        }
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily on first use so that every tracking call shares one page info object.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("act_gallery_browser_ext");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }


    // ================= AIGC 水印相关 =================

    private boolean isAigcLabelEnabled() {
        // Labelling is off outside the CN Accio app. Inside it, every config value except the
        // exact string "false" enables it, and an exception also enables it.
        if (!SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()) {
            return false;
        }
        try {
            String value = OrangeConfig.getInstance().getConfig("accio_work_config", "aigc_label_enable", "true");
            return !"false".equals(value);
        } catch (Throwable ignore) {
            return true;
        }
    }

    private void parseAigcPositions() {
        mAigcPositions.clear();
        // The set is cleared first and stays empty when the feature is off, which turns off every
        // AIGC branch.
        if (!isAigcLabelEnabled()) {
            return;
        }
        String value = getIntent().getStringExtra(INTENT_AIGC_POSITIONS);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Each item is trimmed and items that are not numbers are skipped, so "0, 2,x" gives {0,
        // 2}.
        for (String item : value.split(",")) {
            try {
                mAigcPositions.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException ignore) {
            }
        }
    }

    private String getOriginalImageUrl(int position) {
        // A negative position yields null, so saveImage takes the base path and saveOriginalImage
        // never sees a negative index.
        if (position < 0 || getIntent() == null) {
            return null;
        }
        return getIntent().getStringExtra(INTENT_ORIGINAL_IMAGE_URL_PREFIX + position);
    }

    private void saveOriginalImage(final int position, final String originalImageUrl) {
        // A position past the end of the list shows the failure toast instead of throwing.
        CacheFile cacheFile = mCacheFiles != null && position < mCacheFiles.size()
                ? mCacheFiles.get(position) : null;
        if (cacheFile == null) {
            ToastHelper.showToast(this, R.string.common_failed, Toast.LENGTH_SHORT);
            return;
        }

        // The cache file name comes from the image's URI, its MD5 and the "original" tag.
        String filePath = ImageCacheUtils.buildFileName(cacheFile.getUri(), cacheFile.getMd5(), "original");
        String extension = imageExtensionFromUrl(originalImageUrl);
        String mimeType = imageMimeTypeForExtension(extension);
        // Marks a save as running; SaveResultCallback, SaveErrorCallback or SaveFailedRunnable
        // sets it back to true.
        saveImageFinishFlag = false;
        try {
            ImageCacheUtils.downloadImage(originalImageUrl, filePath, null, new SaveImageListener(this, filePath, mimeType, extension));
        } catch (IOException e) {
            // When starting the download throws, the flag is reset here, because no callback will
            // run.
            saveImageFinishFlag = true;
            ToastHelper.showToast(this, R.string.common_failed, Toast.LENGTH_SHORT);
        }
    }

    private String imageExtensionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "jpg";
        }
        int queryIndex = url.indexOf('?');
        if (queryIndex >= 0) {
            url = url.substring(0, queryIndex);
        }
        int fragmentIndex = url.indexOf('#');
        if (fragmentIndex >= 0) {
            url = url.substring(0, fragmentIndex);
        }
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        // The dot must come after the last slash and must not be the last character.
        if (dotIndex > slashIndex && dotIndex < url.length() - 1) {
            String extension = url.substring(dotIndex + 1).toLowerCase(Locale.US);
            // Only 1 to 5 lowercase letters or digits are accepted; anything else falls back to
            // "jpg".
            if (extension.length() <= 5 && extension.matches("[a-z0-9]+")) {
                return extension;
            }
        }
        return "jpg";
    }

    private String imageMimeTypeForExtension(String extension) {
        // Unknown extensions fall back to "image/jpeg".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return TextUtils.isEmpty(mimeType) ? "image/jpeg" : mimeType;
    }

    private boolean isRemoteImageUrl(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        // Accepts http and https in any case, plus protocol-relative URLs starting with "//".
        return imageUrl.regionMatches(true, 0, "http://", 0, 7)
                || imageUrl.regionMatches(true, 0, "https://", 0, 8)
                || imageUrl.startsWith("//");
    }

    private void setupAigcLabelOverlay() {
        if (mAigcPositions.isEmpty()) {
            return;
        }
        // The overlay is added over the whole content view, not inside a page.
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        mAigcLabelOverlay = new AigcLabelOverlayView(this);
        // It is neither clickable nor focusable, so taps and gestures pass through to the pager
        // below.
        mAigcLabelOverlay.setClickable(false);
        mAigcLabelOverlay.setFocusable(false);
        mAigcLabelOverlay.setTargetProvider(new AigcLabelOverlayView.TargetProvider() {
            @Override
            public GestureImageView getCurrentImageView() {
                if (pager == null) {
                    return null;
                }
                // Finds the current page's view by its position tag; if that view is not a
                // GestureImageView, the overlay has no target.
                View view = pager.findViewWithTag(pager.getCurrentItem());
                return view instanceof GestureImageView ? (GestureImageView) view : null;
            }
        });
        root.addView(mAigcLabelOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        if (mBottomContainer != null) {
            // Posted so that the bottom bar's height is read after layout, which keeps the label
            // above the action bar.
            mBottomContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (mAigcLabelOverlay != null && mBottomContainer != null) {
                        mAigcLabelOverlay.setExtraBottomInset(mBottomContainer.getHeight());
                    }
                }
            });
        }
        // Sets the initial visibility for the start page, because the page listener only fires on
        // later page changes.
        updateAigcLabelVisibility(pager == null ? 0 : pager.getCurrentItem());
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateAigcLabelVisibility(position);
                }
            });
        }
    }

    /**
     * The overlay is shown only while the current page is an AIGC position.
     */
    private void updateAigcLabelVisibility(int position) {
        if (mAigcLabelOverlay == null) {
            return;
        }
        mAigcLabelOverlay.setVisibility(mAigcPositions.contains(position) ? View.VISIBLE : View.GONE);
    }

    private void performDownloadImageClick() {
        // Does nothing while an original-image download is still running, or when the current
        // index has no entry.
        if (!saveImageFinishFlag || mCacheFiles == null || pager == null || pager.getCurrentItem() >= mCacheFiles.size()) {
            return;
        }
        try {
            int currentItem = pager.getCurrentItem();
            // Exceptions from the lookup or the save start are swallowed, so the tap does nothing.
            startSaveFlow(currentItem, mCacheFiles.get(currentItem).getScanResult());
        } catch (Exception ignore) {
        }
    }

    private void startSaveFlow(final int position, final String scanResult) {
        // Non-AIGC pages save immediately; AIGC pages first ask with or without label.
        if (!mAigcPositions.contains(position)) {
            doSave(scanResult, true);
            return;
        }

        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.accio_aigc_save_with_label));
        menuItems.add(getString(R.string.accio_aigc_save_without_label));
        if (mContextMenuDialog != null && mContextMenuDialog.isShowing()) {
            mContextMenuDialog.dismiss();
        }
        final ContextMenuDialog dialog = new ContextMenuDialog(this);
        dialog.setMenuArray(menuItems);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Item 0 is "with label", so any other item saves without it.
                doSave(scanResult, position == 0);
            }
        });
        dialog.show();
        mContextMenuDialog = dialog;
    }

    private boolean showEdit() {
        // Images opened from chat history never offer edit; otherwise edit follows the extra,
        // which defaults to true.
        if (isFromHistory()) {
            return false;
        }
        return getIntent() != null && getIntent().getBooleanExtra(INTENT_IMAGE_SHOW_EDIT, true);
    }

    private String generateFilePath() {
        // A file name such as "edited_<millis>.png" under "app_temp" keeps each edit output
        // separate.
        String fileName = System.currentTimeMillis() + ".png";
        File file = DiskManager.getInstance().getFile("app_temp", "edited_" + fileName);
        if (file == null) {
            // Returns an empty string when DiskManager gives no file, and that empty path is
            // passed to the editor.
            return "";
        }
        return file.getAbsolutePath();
    }

    private boolean isFromChat() {
        return "chat_message_big".equals(mFromBizModule);
    }

    private boolean isFromHistory() {
        // Matches only the exact string "true" in the "AssignChatHistory" extra.
        return getIntent() != null && TextUtils.equals(getIntent().getStringExtra("AssignChatHistory"), "true");
    }
}
