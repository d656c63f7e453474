/*
 * Shows a grid of device images and videos from one album bucket, lets the user check up to a
 * maximum count, preview, edit or capture new media, and returns the chosen paths to the hosting
 * activity as its result. Arguments written by newInstance are read in onCreate into flags that
 * configure a MultiImagePickerAdapter. onActivityCreated then starts the first asynchronous page
 * load, and later pages are requested by the recycler's load-more callback. Pages are fetched on a
 * background queue by the time cursor mLastModified, and a generation counter drops results that
 * arrive after setBucketId switched buckets. Results from the preview, camera, image edit and
 * video edit screens come back through onActivityResult, which updates the adapter's selection and
 * then either refreshes the footer or sends the result and finishes.
 */
package android.alibaba.support.base.activity.toolbox.fragment;

import android.Manifest;
import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.toolbox.ActivityImagePreview;
import android.alibaba.support.base.activity.toolbox.SerializableMap;
import android.alibaba.support.base.activity.toolbox.adapter.MultiImagePickerAdapter;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.toastcompat.ToastCompat;
import com.alibaba.intl.core.compat.EnvironmentCompat;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import unnamed.AppInfoUtils;
import unnamed.MediaLoader;
import unnamed.DisplayMetricsUtil;
import unnamed.BitmapSizeUtil;
import unnamed.ToastHelper;
import unnamed.ImageEditIntents;
import unnamed.FileHelper;
import unnamed.ExecutorRegistry;
import unnamed.MediaPermissionUtil;

/**
 * 多图选择器
 */
public class FragmentMultiImagePicker extends ParentBaseFragment implements View.OnClickListener, MultiImagePickerAdapter.OnImageCheckChangeListener,
        MultiImagePickerAdapter.OnItemClickListener, RecyclerViewExtended.OnLoadMoreListener {

    private static final String TAG = "MultiImagePicker";

    /**
     * Argument keys that newInstance writes and onCreate reads, so both sides must use the same
     * key; a key that an overload does not write falls back to the default given in onCreate.
     */
    private static final String _NAME_ENABLE_CAMERA = "_name_enable_camera";
    private static final String _NAME_ENABLE_ALBUM = "_name_enable_album";

    private static final String _NAME_ENABLE_CROP_IMAGE = "_name_enable_crop_image";

    private static final String _NAME_AUTO_ROTATE_IMAGE = "_name_auto_rotate_image";

    private static final String _NAME_ENABLE_ORIGINAL_IMAGE = "_name_enable_original_image";

    private static final String _NAME_EXTRA_PARAMS = "_name_extra_params";

    private static final String _NAME_SOURCE_PAGE_PARAMS = "_name_source_page";

    private static final String _NAME_NEED_VIDEO = "_name_need_video";
    private static final String _NAME_PICK_ONLY_VIDEO = "_name_pick_only_video";

    private static final String _NAME_VIDEO_MAX_DURATION = "_name_video_max_duration";

    /**
     * Load-origin tags passed to asyncLoadData. They label monitoring events, and only
     * LOAD_FROM_MORE also drives the in-flight guard through markLoadMoreDoing.
     */
    private static final String LOAD_FROM_CREATE = "create";

    private static final String LOAD_FROM_SET_BUCKET = "setBucket";

    private static final String LOAD_FROM_MORE = "loadMore";

    /**
     * Capture kinds used by dispatchTakeShotIntent and createImageOrVideoFile; onItemClicked maps
     * view type 2 to SHOT_TYPE_VIDEO and view type 1 to SHOT_TYPE_IMAGE.
     */
    private static final int SHOT_TYPE_IMAGE = 0;

    private static final int SHOT_TYPE_VIDEO = 1;

    /**
     * Request codes routed by onActivityResult. Image and video capture both use
     * _REQUEST_IMAGE_CAPTURE, so one branch handles the captured file whatever its kind.
     */
    static final int _REQUEST_IMAGE_BROWSE = 1;

    static final int _REQUEST_IMAGE_CAPTURE = 2;

    static final int _REQUEST_IMAGE_EDIT = 3;

    static final int _REQUEST_VIDEO_EDIT = 4;

    private RecyclerViewExtended mRecyclerView;

    private GridLayoutManager mGridLayoutManager;

    private MultiImagePickerAdapter mAdapter;

    private View mNoItemView;

    private String mSourcePage;

    private CheckBox mImageOriginalCheckBox;

    private TextView mImageSizeText;

    private TextView mImageEditText;

    private TextView mSendText;
    private TextView mSendCountText;

    private View mFootBar;

    /**
     * Video length limit, divided by 1000 for the capture intent and the tips text; a value of 0
     * or less applies no limit.
     */
    private int mMaxDuration;

    /**
     * Time cursor holding the lastTime of the last appended item. The next query continues after
     * it, and setBucketId resets it to 0.
     */
    private long mLastModified;

    /**
     * Items per page as computed by setImageSpan (two screens of cells). updateLimit doubles it,
     * and getLimit never returns less than 80.
     */
    private int mPageLoadCount;

    private boolean mEnableCamera = true;

    private boolean mEnableAlbum = true;

    private boolean mEnableCropImage = true;

    private boolean mAutoRotateImage = false;

    private boolean mEnableOriginalImage = true;

    private String mExtraParamsString = null;

    private JSONObject mExtraParams = null;

    private int mPickMax;

    private boolean mNeedVideo;

    private boolean mOnlyVideo;

    /**
     * Set after a capture returns, so onHandleSendClick reports a camera result and forces the
     * original-image flag to false.
     */
    private boolean isCamera = false;

    private boolean mIsFromImageSearch;

    /**
     * True when the arguments supplied preselected paths. Only then does a capture keep those
     * paths, and only then do the camera cells enforce mPickMax before opening the camera.
     */
    private boolean mHasPreChooseImage = false;

    /**
     * File created for the pending capture. It survives recreation through onSaveInstanceState and
     * onActivityCreated, so the capture result can still find it.
     */
    private File mCurrentPhotoFile;

    private Uri mCurrentPhotoFileUri;

    /**
     * Counts loads within the current bucket. 0 shows the loading indicator, and the value is
     * passed to onLoadCompletedAction, while the query itself pages by mLastModified.
     */
    private int mPageIndex = 0;

    /**
     * True while a load-more request is in flight, which makes onLoadMore ignore repeated calls.
     */
    private boolean mIsLoadCursor;

    private String mBucketId;

    private MediaLoader mDataSource = null;

    /**
     * Incremented by setBucketId. Each load captures the value when it starts, and its callbacks
     * return early if the value has changed, so a late page from the old bucket is never appended.
     */
    private int mLoadGeneration;

    private GridSpacingDecoration mSpacingDecoration;

    /**
     * 暂时先将图片大小记录保存在这里
     */
    HashMap<Integer, Long> mImageItemSizeMap = new HashMap<Integer, Long>();


    /**
     * Runs after the camera permission request. onSucceed checks again that each requested
     * permission is granted, then starts the image or video capture app writing into a new file;
     * the denial callbacks do nothing.
     */
    public class CameraPermissionListener implements OnPermissionResultListener {

        public int captureType;

        public String[] permissions;

        public CameraPermissionListener(int captureType, String[] permissions) {
            this.captureType = captureType;
            this.permissions = permissions;
        }

        @Override
        public void onSucceed(String[] permissions) {
            if (!isActivityAvaiable()) {
                return;
            }
            // The grant callback is not taken on its own word: any permission that is still not
            // granted is reported and the capture is abandoned.
            if (this.permissions != null && this.permissions.length > 0) {
                for (String permission : this.permissions) {
                    if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        MonitorTrackInterface.getInstance().sendCustomEvent("CameraPermissionErrorReview", new TrackMap());
                        return;
                    }
                }
            }

            try {
                Intent takeShotIntent;
                if (captureType == SHOT_TYPE_VIDEO) {
                    takeShotIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Caps recorded video at 500 MiB (1024 × 1024 × 500 bytes). The duration limit
                    // is passed in seconds, so mMaxDuration 15000 gives 15.
                    takeShotIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024L * 500L);
                    if (mMaxDuration > 0) {
                        takeShotIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mMaxDuration / 1000);
                    }
                } else {
                    takeShotIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                // resolveActivity returns null when no installed app handles the capture action,
                // and then nothing is launched.
                if (takeShotIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {

                        // An IOException leaves photoFile null, so no activity starts. A
                        // successful call also stores the file in mCurrentPhotoFile for the result
                        // handler.
                        photoFile = createImageOrVideoFile(captureType);
                    } catch (IOException ex) {
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // EXTRA_OUTPUT makes the capture app write into this file instead of
                        // returning a thumbnail, and the Uri is kept in mCurrentPhotoFileUri.
                        mCurrentPhotoFileUri = FileHelper.getUriForFile(getActivity(), photoFile);
                        takeShotIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoFileUri);
                        startActivityForResult(takeShotIntent, _REQUEST_IMAGE_CAPTURE);
                    }
                }
            } catch (Exception e) {
                // Only a SecurityException is reported; other failures while launching are
                // dropped.
                if (e instanceof SecurityException) {
                    MonitorTrackInterface.getInstance().sendCustomEvent("CameraPermissionError", new TrackMap());
                }
            }
        }

        @Override
        public void onFailed(String[] permissions) {

        }

        @Override
        public void onNotAskAgain(String[] permissions) {

        }
    }

    /**
     * Thin wrapper over the inherited checkPermission, shared by the camera path and the
     * media-permission retry path.
     */
    private void checkPermissionForPicker(final OnPermissionResultListener resultListener, final String... permissions) {
        checkPermission(resultListener, permissions);
    }

    /**
     * Builds the name from a prefix and a yyyyMMdd_HHmmss timestamp. File.createTempFile appends a
     * unique part plus the suffix, so two captures in the same second still get distinct files. It
     * returns null for an unknown shot type, creates the public DCIM directory if it is missing,
     * and records the file in mCurrentPhotoFile as a side effect.
     */
    private File createImageOrVideoFile(int shotType) throws IOException {
        String imageFileName = null;
        String suffix = null;
        if (shotType == SHOT_TYPE_IMAGE) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String prefix = "JPEG_";
            suffix = ".jpg";
            imageFileName = prefix + timeStamp + "_";
        } else if (shotType == SHOT_TYPE_VIDEO) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String prefix = "VIDEO_";
            suffix = ".mp4";
            imageFileName = prefix + timeStamp + "_";
        } else {
            return null;
        }

        File storageDir = EnvironmentCompat.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName, suffix, storageDir
        );
        mCurrentPhotoFile = image;
        return image;
    }

    /**
     * Video capture needs RECORD_AUDIO in addition to CAMERA. Any other shot type is ignored and
     * no permission is requested.
     */
    private void dispatchTakeShotIntent(int shotType) {
        if (shotType == SHOT_TYPE_IMAGE || shotType == SHOT_TYPE_VIDEO) {
            String[] permissions;
            if (shotType == SHOT_TYPE_VIDEO) {
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            } else {
                permissions = new String[]{Manifest.permission.CAMERA};
            }
            checkPermissionForPicker(new CameraPermissionListener(shotType, permissions), permissions);
        }
    }

    /**
     * Reads the arguments into fields, using defaults when a key or the whole bundle is absent,
     * and configures the adapter before any view exists. A malformed extra-params string leaves
     * mExtraParams null, which parseRatio turns into no ratio.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> images = null;

        Bundle data = getArguments();
        if (data != null) {
            mBucketId = getArguments().getString("_name_image_dir");
            mPickMax = getArguments().getInt("_name_image_picked_max_size", 5);
            images = getArguments().getStringArrayList("_name_image_picked");
            mNeedVideo = getArguments().getBoolean(_NAME_NEED_VIDEO, false);
            mOnlyVideo = getArguments().getBoolean(_NAME_PICK_ONLY_VIDEO, false);
            mMaxDuration = getArguments().getInt(_NAME_VIDEO_MAX_DURATION);
            mEnableCamera = getArguments().getBoolean(_NAME_ENABLE_CAMERA, true);
            mEnableAlbum = getArguments().getBoolean(_NAME_ENABLE_ALBUM, true);
            mEnableCropImage = getArguments().getBoolean(_NAME_ENABLE_CROP_IMAGE, true);
            mAutoRotateImage = getArguments().getBoolean(_NAME_AUTO_ROTATE_IMAGE, false);
            mEnableOriginalImage = getArguments().getBoolean(_NAME_ENABLE_ORIGINAL_IMAGE, true);
            mExtraParamsString = getArguments().getString(_NAME_EXTRA_PARAMS);
            mSourcePage = getArguments().getString(_NAME_SOURCE_PAGE_PARAMS);

            try {
                if (!TextUtils.isEmpty(mExtraParamsString)) {
                    mExtraParams = new JSONObject(mExtraParamsString);
                }
            } catch (Exception e) {

            }
        }
        // A null bucket id becomes the empty string before it is used in queries, the same
        // normalization that setBucketId applies.
        if (mBucketId == null) {
            mBucketId = "";
        }

        mAdapter = new MultiImagePickerAdapter(getActivity());
        mAdapter.setMaxCount(mPickMax);
        mAdapter.setShowVideoCamera(mNeedVideo);
        mAdapter.setShowImageCamera(mOnlyVideo);
        mAdapter.setBizId(mSourcePage);
        mAdapter.setCameraSlotEnabled(mEnableCamera);
        mAdapter.setDurationVisible(mEnableAlbum);
        mAdapter.setSelectionOrderVisible(mEnableCropImage);
        mAdapter.setTrackInfo(getPageInfo());

        // Preselected paths go into the adapter and are remembered through mHasPreChooseImage,
        // which later decides whether a capture keeps them.
        if (images != null && !images.isEmpty()) {
            mAdapter.setSelectedPaths(images);
            mHasPreChooseImage = true;
        } else {
            mHasPreChooseImage = false;
        }

        // Camera-only mode: with the album disabled, the capture flow starts at once, still behind
        // the permission check.
        if (mEnableCamera && !mEnableAlbum) {
            dispatchTakeShotIntent(SHOT_TYPE_IMAGE);
        }
    }

    /**
     * Saves the pending capture file path under cameraFile, and onActivityCreated restores it,
     * because the fragment can be recreated while the camera app is in front.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentPhotoFile != null) {
            outState.putString("cameraFile", mCurrentPhotoFile.getAbsolutePath());
        }
    }

    /**
     * Binds the footer views and colors them from the runtime-context app flag, then sets up the
     * grid. It then calls onImageCheckChanged(false, null) so the footer starts in the state that
     * matches the adapter's selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_image_picker, container, false);

        mRecyclerView = (RecyclerViewExtended) view.findViewById(R.id.recyler_view);
        mNoItemView = view.findViewById(R.id.no_image);

        mFootBar = view.findViewById(R.id.footer_bar);

        mSendText = (TextView) view.findViewById(R.id.send);
        mSendCountText = (TextView) view.findViewById(R.id.send_count);
        mSendCountText.setBackground(SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                ? getResources().getDrawable(R.drawable.bg_img_picker_checked_accio_green)
                : getResources().getDrawable(R.drawable.bg_img_picker_checked));
        mImageEditText = (TextView) view.findViewById(R.id.image_edit);
        mImageOriginalCheckBox = (CheckBox) view.findViewById(R.id.image_original_image);
        mImageOriginalCheckBox.setButtonDrawable(
            SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                ? getResources().getDrawable(R.drawable.image_original_checkbox_accio_green)
                : getResources().getDrawable(R.drawable.image_original_checkbox));
        // 控制是否显示原图选择框
        mImageOriginalCheckBox.setVisibility(mEnableOriginalImage ? View.VISIBLE : View.GONE);

        mImageSizeText = (TextView) view.findViewById(R.id.image_size);
            mImageSizeText.setTextColor(
                SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                    ? getResources().getColor(R.color.accio_brand_green)
                    : getResources().getColor(R.color.orange));

        setImageEditVisible(mIsFromImageSearch);
        // setUpRecyclerView reads mIsFromImageSearch, so setIsFromImageSearch has to be called
        // before the view is created.
        setUpRecyclerView();

        mSendText.setOnClickListener(this);
        mImageEditText.setOnClickListener(this);
        mImageOriginalCheckBox.setOnClickListener(this);

        // 初始化图片编辑、发送、原图按钮的状态
        onImageCheckChanged(false, null);

        // 视频时长提示信息显示
        TextView maxDurationTips = (TextView)view.findViewById(R.id.multi_image_video_max_duration_tips);
        // The tips appear only when the limit is positive. The {{0}} placeholder gets whole
        // seconds, so 60000 shows 60.
        if (mMaxDuration > 0) {
            maxDurationTips.setVisibility(View.VISIBLE);
            maxDurationTips.setText(getResources().getString(R.string.order_evaluate_video_size_tipscontent).replace("{{0}}", String.valueOf(mMaxDuration/1000)));
        } else {
            maxDurationTips.setVisibility(View.GONE);
        }

        // This runs after setImageEditVisible, so the crop flag alone decides the edit button's
        // final visibility.
        mImageEditText.setVisibility(mEnableCropImage ? View.VISIBLE : View.GONE);

        // On VANILLA_ICE_CREAM and later, the footer pads its bottom by the system window inset so
        // its buttons stay clear of the system bar. The other paddings are kept as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            mFootBar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsets onApplyWindowInsets(@NonNull View v,
                                                                 @NonNull WindowInsets insets) {
                    int bottomInsets = insets.getSystemWindowInsetBottom();
                    if (mFootBar != null) {
                        mFootBar.setPadding(
                                mFootBar.getPaddingLeft(),
                                mFootBar.getPaddingTop(),
                                mFootBar.getPaddingRight(),
                                bottomInsets);
                    }
                    return insets;
                }
            });
        }
        return view;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releases the view holders that the adapter keeps once the fragment is destroyed.
        mAdapter.clearViewHolders();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes columns, spacing and page size after a rotation or a screen-size change.
        setImageSpan();
    }

    /**
     * Picks 6 columns on wide or large screens, otherwise 3 on low-level devices and 4 elsewhere,
     * and swaps the spacing decoration so only one stays attached. A page covers two screens: 4
     * columns on a 1080×2340 screen give itemWidth 270, ceil(2340/270) = 9 rows and 4×9×2 = 72
     * items, which getLimit raises to 80. Thumbnails use the cell width, capped by the device's
     * largest bitmap side.
     */
    private void setImageSpan() {

        DisplayMetricsUtil.initScreenType(getString(R.string.screenType));
        int width;
        if (DisplayMetricsUtil.isWideScreen() || DisplayMetricsUtil.isLargeScreen()) {
            width = 6;
        } else {
            if (NirvanaDevice.isLowLevelDevice()) {
                width = 3;
            } else {
                width = 4;
            }
        }

        mGridLayoutManager.setSpanCount(width);
        int spacing = getResources().getDimensionPixelSize(R.dimen.corners_stand_r1);
        if (mSpacingDecoration != null) {
            mRecyclerView.removeItemDecoration(mSpacingDecoration);
        }
        mSpacingDecoration = new GridSpacingDecoration(spacing, width);
        mRecyclerView.addItemDecoration(mSpacingDecoration);

        int screenWidth = DisplayMetricsUtil.getScreenWidth(getActivity());
        int screenHeight = DisplayMetricsUtil.getScreenHeight(getActivity());
        int itemWidth = screenWidth / width;
        // 每页加载两屏的数据
        mPageLoadCount = width * (int) Math.ceil(screenHeight / (itemWidth * 1.0f)) * 2;
        int maxBitmapSideLen = BitmapSizeUtil.getMaxBitmapSideLength(getActivity());
        mAdapter.setImageSize(Math.min(itemWidth, maxBitmapSideLen));
    }

    /**
     * The initial span of 4 is replaced by setImageSpan at the end. Item clicks (preview and
     * camera cells) are wired only outside image search, while check changes are always reported.
     */
    private void setUpRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnLoadMoreListener(this);

        if (!mIsFromImageSearch) {
            mAdapter.setItemClickListener(this);
        }
        mAdapter.setCheckChangeListener(this);
        mAdapter.setFromImageSearch(mIsFromImageSearch);

        setImageSpan();
    }

    /**
     * Takes the tracking page name from the host intent's page_name extra and falls back to
     * imagePicker when the extra is missing or empty.
     */
    private String getPageName() {
        if (getActivity() != null && getActivity().getIntent() != null) {
            String pageName = getActivity().getIntent().getStringExtra("page_name");
            if (!TextUtils.isEmpty(pageName)) {
                return pageName;
            }
        }
        return "imagePicker";
    }

    /**
     * Dispatches footer clicks by view id. The original checkbox has already toggled itself, so
     * isOriginal only brings the size text in line with the new state.
     */
    public void executeHandleClick(View v) {
        int id = v.getId();
        if (id == R.id.send) {
            onHandleSendClick();
        } else if (id == R.id.image_edit) {
            onHandleEditClick();
        } else if (id == R.id.image_original_image) {
            isOriginal(mImageOriginalCheckBox.isChecked());
        }
    }

    @Override
    public void onClick(View v) {
        // A RuntimeException thrown by a click goes to AppInfoUtils.handleException instead of
        // reaching the framework.
        try {
            executeHandleClick(v);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    /**
     * Opens the editor on the first resolved selected path, and the result comes back as
     * _REQUEST_IMAGE_EDIT. onImageCheckChanged enables the edit button only when exactly one image
     * is selected.
     */
    private void onHandleEditClick() {
        ArrayList<String> resultPaths = mAdapter.resolveSelectedPaths();
        if (resultPaths != null && resultPaths.size() > 0) {
            String imagePath = resultPaths.get(0);
            startActivityForResult(ImageEditIntents.createEditIntent(getActivity(), imagePath, null), _REQUEST_IMAGE_EDIT);
            BusinessTrackInterface.getInstance().onCustomEvent("Page_Image_Edit", "click_start_edit",
                    new TrackMap("entrance", "image_picker"));
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_Picture_Edit");
        }
    }

    /**
     * Builds the pick result from the resolved paths and the edit replacements, sets it on the
     * activity and finishes. After a capture, the original-image flag is forced to false.
     */
    private void onHandleSendClick() {
        Map pathReplacements = mAdapter.getPathReplacements();
        FragmentActivity activity = getActivity();
        ArrayList<String> resultPaths = mAdapter.resolveSelectedPaths();
        // 拍照返回时不使用原图选项
        Intent resultData = ImageEditIntents.createPickIntent(activity, resultPaths, pathReplacements, isCamera,
                isCamera ? false : mImageOriginalCheckBox.isChecked());
        getActivity().setResult(Activity.RESULT_OK, resultData);
        finishActivity();
        // The edit-send event is sent only when at least one image was replaced by an edited copy.
        if (!pathReplacements.isEmpty()) {
            BusinessTrackInterface.getInstance().onCustomEvent("Page_Image_Edit", "click_send",
                    new TrackMap("edited_image_num", "" + pathReplacements.size()));
        }
        BusinessTrackInterface.getInstance().onClickEventWithParams(getPageInfo(), "2020MC_Picture_Send",
                new TrackMap("select_index", "" + getFirstSelectIndex()));
    }

    /**
     * 单选时返回选中项在列表中的位置，否则返回-1
     */
    private int getFirstSelectIndex() {
        if (mPickMax != 1) {
            return -1;
        }
        // Looks up the item for the first selected path, then its index among the loaded items. A
        // missing entry or any throwable falls through to -1.
        try {
            Map<String, ImageVideoItem> selectedItems = mAdapter.getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                ImageVideoItem selectedItem = selectedItems.get(mAdapter.getSelectedPaths().get(0));
                if (selectedItem != null) {
                    return mAdapter.getItems().indexOf(selectedItem);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return -1;
    }

    /**
     * Each branch handles one request code: preview restores the selection and may send, capture
     * selects the new file and sends, image edit records a path replacement, and video edit
     * returns the edited video directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == _REQUEST_IMAGE_BROWSE) {
            if (data == null) {
                return;
            }

            // Preview returns the full selection, which replaces the adapter's selection rather
            // than adding to it.
            ArrayList<String> pickedImages = data.getStringArrayListExtra("_name_image_picked");

            // Sizes measured in the preview are merged into the local map that setImageSizeText
            // uses.
            Serializable serializableExtra = data.getSerializableExtra("imageItemSizeMap");
            if (serializableExtra instanceof HashMap) {
                HashMap<Integer, Long> temp = (HashMap<Integer, Long>) serializableExtra;
                mImageItemSizeMap.putAll(temp);
            }
            mAdapter.setSelectedPaths(pickedImages);

            SerializableMap res = (SerializableMap) data.getSerializableExtra("_edited_image_map");
            if (res != null) {
                Map<String, String> pathReplacements = res.getMap();
                if (pathReplacements != null && ! pathReplacements.isEmpty()) {
                    mAdapter.setPathReplacements(pathReplacements);
                }
            }

            isOriginal(data.getBooleanExtra("_name_need_original_image", false));

            mAdapter.notifyDataSetChanged();
            enableSend(pickedImages != null && !pickedImages.isEmpty());
            enableImageOriginalCheckBox(pickedImages != null && !pickedImages.isEmpty());

            // RESULT_OK from the preview means the user sent from there, so clicking send here
            // returns the same selection from this screen.
            if (resultCode == Activity.RESULT_OK) {
                mSendText.performClick();
            }
        } else if (requestCode == _REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // 拍照
                final ArrayList<String> selectedPaths = new ArrayList<>();
                // Earlier selections are kept only for preselected input; otherwise the captured
                // file becomes the only selection.
                if (mHasPreChooseImage && mAdapter.getSelectedPaths() != null) {
                    selectedPaths.addAll(mAdapter.getSelectedPaths());
                }
                // A file over 500 MiB (1024 × 500 × 1024 bytes) is rejected with a toast and is
                // not selected.
                if (mCurrentPhotoFile.length() > 1024 * 500 * 1024) {
                    ToastHelper.showToast(getContext(), R.string.alicloud_driver_file_oversize, Toast.LENGTH_LONG);
                    return;
                }
                // One continuation shared by every rotation outcome. It checks again that the
                // fragment is attached, selects the captured path, sets the camera flag and sends
                // at once.
                final Runnable onRotateFinished = new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || !isActivityAvaiable()) {
                            return;
                        }
                        selectedPaths.add(mCurrentPhotoFile.getAbsolutePath());
                        mAdapter.setSelectedPaths(selectedPaths);
                        isCamera = true;
                        mSendText.performClick();
                    }
                };

                // Without auto-rotate, the file is used as captured. Otherwise rotatePhoto runs in
                // a fragment-bound job, and both success and error continue, so a rotation failure
                // still sends the file as it is.
                if (!mAutoRotateImage || TextUtils.isEmpty(mCurrentPhotoFile.getAbsolutePath())) {
                    onRotateFinished.run();
                } else {
                    TaskFactory.forSupportFragmentJob(this, new Job<String>() {
                        @Override
                        public String doJob() throws Exception {
                            return rotatePhoto(mCurrentPhotoFile.getAbsolutePath());
                        }
                    }).success(new Success<String>() {
                        @Override
                        public void result(String s) {
                            onRotateFinished.run();
                        }
                    }).error(new android.nirvana.core.async.contracts.Error() {
                        @Override
                        public void error(Exception e) {
                            onRotateFinished.run();
                        }
                    }).fire();
                }
            }
        } else if (requestCode == _REQUEST_IMAGE_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                // The editor reports the source and saved paths, and the adapter keeps the pair so
                // the send step can substitute the edited file.
                String srcPath = data.getStringExtra("IMAGE_SOURCE_PATH");
                String trgPath = data.getStringExtra("IMAGE_SAVE_PATH");
                mAdapter.putPathReplacement(srcPath, trgPath);
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == _REQUEST_VIDEO_EDIT) {
            // Video edit returns one path, which becomes the whole result, and the picker finishes
            // without going through the send button.
            if (resultCode == Activity.RESULT_OK && isActivityAvaiable()) {
                Intent resultData = new Intent();
                String videoPath = data.getStringExtra("videoPath");
                ArrayList<String> pickedImages = new ArrayList<>();
                pickedImages.add(videoPath);
                resultData.putStringArrayListExtra("_name_image_picked", pickedImages);
                getActivity().setResult(Activity.RESULT_OK, resultData);
                finishActivity();
            }
        }

    }

    /**
     * Restores the capture file before the first load, so a capture result delivered after
     * recreation still finds it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            String cameraFilePath = savedInstanceState.getString("cameraFile");
            if (!TextUtils.isEmpty(cameraFilePath)) {
                mCurrentPhotoFile = new File(cameraFilePath);
            }
        }
        // Starts the first page once the views exist, because the load callbacks update the grid
        // and the empty-state view.
        asyncLoadData(LOAD_FROM_CREATE);
    }

    /**
     * The enabled state shows the selected-count badge in the brand color; the disabled state
     * hides the badge and grays the text.
     */
    private void enableSend(boolean flag) {
        if (!isActivityAvaiable()) {
            return;
        }

        if (flag) {
            mSendCountText.setVisibility(View.VISIBLE);
            mSendText.setEnabled(true);
            mSendCountText.setText(String.valueOf(mAdapter.getSelectedPaths().size()));
            mSendText.setTextColor(
                SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                    ? getResources().getColor(R.color.accio_brand_green)
                    : getResources().getColor(R.color.orange));
        } else {
            mSendCountText.setVisibility(View.GONE);
            mSendText.setEnabled(false);
            mSendText.setTextColor(getResources().getColor(R.color.color_value_9));
        }
    }

    private void enableImageEdit(boolean flag) {
        if (!isActivityAvaiable()) {
            return;
        }

        if (flag) {
            mImageEditText.setEnabled(true);
            mImageEditText.setTextColor(
                SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                    ? getResources().getColor(R.color.accio_brand_green)
                    : getResources().getColor(R.color.orange));
        } else {
            mImageEditText.setEnabled(false);
            mImageEditText.setTextColor(getResources().getColor(R.color.color_value_9));
        }
    }

    /**
     * The size text is refreshed before the activity check. Disabling also unchecks the box and
     * hides the size text, so an empty selection cannot keep the original flag.
     */
    private void enableImageOriginalCheckBox(boolean flag) {
        // 设置图片大小信息
        setImageSizeText();
        if (!isActivityAvaiable()) {
            return;
        }

        if (flag) {
            mImageOriginalCheckBox.setEnabled(true);
            mImageOriginalCheckBox.setTextColor(
                SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                    ? getResources().getColor(R.color.accio_brand_green)
                    : getResources().getColor(R.color.orange));
        } else {
            mImageOriginalCheckBox.setEnabled(false);
            mImageOriginalCheckBox.setChecked(false);
            mImageSizeText.setVisibility(View.GONE);
            mImageOriginalCheckBox.setTextColor(getResources().getColor(R.color.color_value_9));
        }
    }

    /**
     * true makes the edit button INVISIBLE, which keeps its layout space, rather than GONE.
     */
    private void setImageEditVisible(boolean flag) {
        mImageEditText.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Recomputes the footer from the adapter's current selection, not from the checked argument.
     * Editing needs exactly one selected path and an item whose target path is an image; a null
     * item, as in the first call from onCreateView, disables editing.
     */
    @Override
    public void onImageCheckChanged(boolean checked, ImageVideoItem imageItem) {
        // 图片勾选状态变化后，重新计算图片大小
        setImageSizeText();
        List<String> pickedImages = mAdapter.getSelectedPaths();
        if (pickedImages == null || pickedImages.isEmpty()) {
            enableSend(false);
            enableImageOriginalCheckBox(false);
        } else {
            enableSend(true);
            enableImageOriginalCheckBox(true);
        }

        //只有选中一张图片才能编辑
        if (pickedImages != null && pickedImages.size() == 1) {
            if (imageItem == null || !MediaStoreUtil.isImageUrl(imageItem.getItemTargetPath())) {
                enableImageEdit(false);
            } else {
                enableImageEdit(true);
            }
        } else {
            enableImageEdit(false);
        }
    }

    /**
     * Doubles the page size in place, so 72 becomes 144, and the larger size stays for every later
     * load of this fragment.
     */
    private void updateLimit() {
        mPageLoadCount = mPageLoadCount+mPageLoadCount;
    }

    /**
     * View types 1 and 2 are the photo and video capture cells, and 3 is a media item.
     */
    @Override
    public void onItemClicked(int position, final ImageVideoItem dataItem, final int viewType) {
        // viewType 1: 拍照入口, 2: 录像入口, 3: 图片/视频项
        if (viewType == 1 || viewType == 2) {
            // The limit check applies only with preselected images, because only then does a
            // capture keep the earlier selection.
            if (mHasPreChooseImage && mAdapter.getSelectedPaths() != null && mAdapter.getSelectedPaths().size() >= mPickMax) {
                // The literal 5 in the message is replaced by mPickMax.
                ToastCompat.makeText(getActivity(), getString(R.string.common_selectfiveimages).replace("5",String.valueOf(mPickMax)), Toast.LENGTH_SHORT).show();
                return;
            }
            dispatchTakeShotIntent(viewType == 2  ? 1: 0);
            //打点
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_Picture_TakePhoto");
            // 监控点
            TrackMap trackMap = new TrackMap("bucketId", mBucketId)
                    .addMap("position", position)
                    .addMap("viewType", viewType);
            MonitorTrackInterface.getInstance().sendCustomEvent("ImagePickPreviewStartCamera", trackMap);
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                Objects.toString(trackMap);
            }
        } else if (viewType == 3) {
            // realPos removes the leading camera cells: 2 when video is allowed and not
            // only-video, 0 when the camera is disabled, and 1 otherwise, including only-video.
            // For example, position 5 with mNeedVideo gives index 3 in the media list.
            int realPos = position;
            ArrayList<String> checkedImages = mAdapter.getSelectedPaths();
            if (! mOnlyVideo) {
                if (mNeedVideo) {
                    realPos -= 2;
                } else {
                    if (! mEnableCamera) {
                        realPos -= 0;
                    } else {
                        realPos -= 1;
                    }
                }
            } else {
                realPos -= 1;
            }
            long startPreviewTime = System.currentTimeMillis();
            // The preview starts with the current selection, replacements and original flag, and
            // its answer comes back as _REQUEST_IMAGE_BROWSE.
            ActivityImagePreview.start(this, _REQUEST_IMAGE_BROWSE, mBucketId, checkedImages,
                mAdapter.getPathReplacements(), realPos, mPickMax, mNeedVideo, mOnlyVideo, dataItem.getItemTargetPath(), mSourcePage, mImageOriginalCheckBox.isChecked(), startPreviewTime, mEnableCropImage, mEnableOriginalImage);
            //打点
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_Picture_Preview");
            // 监控点
            TrackFrom trackFrom = new TrackFrom(startPreviewTime).setStart("MultiImagePicker");
            TrackMap trackMap = new TrackMap("bucketId", mBucketId)
                    .addMap("realPos", realPos)
                    .addMap("needVideo", mNeedVideo)
                    .addMap("onlyVideo", mOnlyVideo)
                    .addMap("itemTargetPath", dataItem.getItemTargetPath())
                    .addMap("clickPos", position)
                    .addMap("dataItem", dataItem.toString())
                    .addMap(trackFrom)
                    .addMap("originalCheck", mImageOriginalCheckBox.isChecked());
            // Each checked path is logged under checkedPath0, checkedPath1 and so on; with no
            // selection a single empty marker is logged.
            if (checkedImages != null && checkedImages.size() > 0) {
                for (int i = 0; i < checkedImages.size(); i++) {
                    trackMap.addMap("checkedPath" + i, checkedImages.get(i));
                }
            } else {
                trackMap.addMap("checkedPathList", "empty");
            }
            MonitorTrackInterface.getInstance().sendCustomEvent("ImagePickPreviewStart", trackMap);
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                Objects.toString(trackMap);
            }
        }
    }

    // 加载数据
    private void asyncLoadData(String loadFrom) {
        // Hides the empty-state view before each load. The success callback shows it again only if
        // the adapter ends up with no items.
        if (mNoItemView != null)
            mNoItemView.setVisibility(View.GONE);
        asyncLoadCursor(loadFrom);
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily and cached in the inherited mPageTrackInfo, so the page name is read from
        // the intent only once.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo(getPageName());
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }

    @Override
    public void onLoadMore() {

        // Drops load-more calls while one is in flight. The flag is cleared by the load callbacks
        // or by setBucketId.
        if (mIsLoadCursor) {
            return;
        }

        mPageIndex++;
        asyncLoadData(LOAD_FROM_MORE);
    }

    /**
     * Monitoring events report the time elapsed since the load started, together with the paging
     * state at the moment they are sent.
     */
    private void trackLoadStart(long startTime, TrackFrom trackFrom) {
        MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("caseType", "PickLoadStart")
                .addMap("time", SystemClock.elapsedRealtime() - startTime)
                .addMap("pageIndex", mPageIndex)
                .addMap("bucketId", mBucketId)
                .addMap(trackFrom)
                .addMap("AllCount", mAdapter.getDataCount())
                .addMap("limit", getLimit())
                .addMap("lastModified", mLastModified));
    }

    private void trackLoadError(long startTime, TrackFrom trackFrom) {
        MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("caseType", "PickCursorNull")
                .addMap("time", SystemClock.elapsedRealtime() - startTime)
                .addMap("pageIndex", mPageIndex)
                .addMap("bucketId", mBucketId)
                .addMap(trackFrom)
                .addMap("limit", getLimit())
                .addMap("lastModified", mLastModified));
    }

    private void trackLoadException(String caseType, long startTime, String errInfo, TrackFrom trackFrom) {
        MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("caseType", caseType)
                .addMap("time", SystemClock.elapsedRealtime() - startTime)
                .addMap("AllCount", mAdapter.getDataCount())
                .addMap("pageIndex", mPageIndex)
                .addMap("bucketId", mBucketId)
                .addMap("errInfo", errInfo)
                .addMap(trackFrom)
                .addMap("limit", getLimit())
                .addMap("lastModified", mLastModified));
    }

    /**
     * The query size is at least 80, so a page count of 72 gives 80 and 144 gives 144.
     */
    private int getLimit() {
        if (mPageLoadCount < 80) {
            return 80;
        }
        return mPageLoadCount;
    }

    /**
     * The first page shows the loading indicator. The query runs on the default executor queue
     * through a fragment-bound job, and the success and error callbacks clear the in-flight flag,
     * append the items, advance the cursor and update the empty view.
     */
    private void asyncLoadCursor(final String loadFrom) {
        if (mDataSource == null) {
            mDataSource = MediaLoader.getInstance(getActivity());
        }

        if (mPageIndex == 0) {
            showLoadingControl();
        }

        final boolean isDebug = SourcingBase.getInstance().getRuntimeContext().isDebug();
        final TrackFrom trackFrom = new TrackFrom(loadFrom);
        markLoadMoreDoing(loadFrom, true);
        final long startTime = SystemClock.elapsedRealtime();
        // Captures the generation so both callbacks can tell whether setBucketId started a newer
        // load in the meantime.
        final int loadGeneration = mLoadGeneration;
        TaskFactory.forSupportFragmentJob(this, new Job<List<ImageVideoItem>>() {
            @Override
            public List<ImageVideoItem> doJob() {
                trackLoadStart(startTime, trackFrom);
                try {
                    // Queries the items after the mLastModified cursor for the current bucket and
                    // media flags.
                    List<ImageVideoItem> res = mDataSource.queryItems(mBucketId, mLastModified, mOnlyVideo, mNeedVideo, getLimit(), mAdapter.getQueryOption());
                    if (res != null && !res.isEmpty()) {
                        long lastTime = res.get(res.size() - 1).lastTime;
                        // If the page's last item carries the cursor time itself, the cursor would
                        // not move. The loop doubles the limit and queries again from that time
                        // until the last item differs or the result comes back shorter than the
                        // limit.
                        if (lastTime == mLastModified) {
                            // 整页数据时间相同时，加大limit重新查询
                            while (true) {
                                trackFrom.addNode("updateLimit");
                                updateLimit();
                                res = mDataSource.queryItems(mBucketId, lastTime, mOnlyVideo, mNeedVideo, getLimit(), mAdapter.getQueryOption());
                                if (res != null && !res.isEmpty()) {
                                    lastTime = res.get(res.size() - 1).lastTime;
                                    if (lastTime == mLastModified && res.size() >= getLimit()) {
                                        continue;
                                    }
                                } else {
                                    // A null result is reported as an error and an empty one is
                                    // not. Both return null, which the success path treats as no
                                    // more data.
                                    if (res == null) {
                                        trackLoadError(startTime, trackFrom);
                                    }
                                    return null;
                                }
                                break;
                            }
                            return res;
                        }
                        return res;
                    }
                    if (res == null) {
                        trackLoadError(startTime, trackFrom);
                    }
                    return null;
                } catch (Exception e) {
                    // In debug builds the exception goes on to the error callback, which throws
                    // again.
                    if (isDebug) {
                        throw e;
                    }
                    trackLoadException("PickAsyncError", startTime, e.getMessage(), trackFrom);
                    return null;
                }
            }
        }).success(new Success<List<ImageVideoItem>>() {
            @Override
            public void result(@Nullable List<ImageVideoItem> result) {
                // A stale load returns before clearing the load-more flag, because setBucketId has
                // already cleared it for the new bucket.
                if (loadGeneration != mLoadGeneration) {
                    return;
                }
                markLoadMoreDoing(loadFrom, false);
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                long loadingTime = SystemClock.elapsedRealtime() - startTime;
                dismisLoadingControl();
                int preAllCount = mAdapter.getDataCount();
                mAdapter.appendItems(result);
                int resultCount = result != null ? result.size() : 0;
                if (resultCount > 0 ) {
                    mNoItemView.setVisibility(View.GONE);
                    // The cursor moves to the last appended item's time, which is where the next
                    // query starts.
                    mLastModified = result.get(resultCount - 1).lastTime;
                } else {
                    if (mAdapter.getDataCount() > 0) {
                        mNoItemView.setVisibility(View.GONE);
                    } else {
                        mNoItemView.setVisibility(View.VISIBLE);
                    }
                    MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("case", "PickNoData")
                            .addMap("time", SystemClock.elapsedRealtime() - startTime)
                            .addMap("AllCount", mAdapter.getDataCount())
                            .addMap("pageIndex", mPageIndex)
                            .addMap("bucketId", mBucketId)
                            .addMap("loadTime", loadingTime)
                            .addMap("limit", getLimit())
                            .addMap("preAllCount", preAllCount)
                            .addMap(trackFrom));
                }
                // Reports the page index, the requested limit and the count received to the
                // recycler after every successful load, including empty ones.
                mRecyclerView.onLoadCompletedAction(mPageIndex, getLimit(), resultCount);
                TrackMap trackMap = new TrackMap("case", "PickLoadSuccess")
                        .addMap("time", SystemClock.elapsedRealtime() - startTime)
                        .addMap("AllCount", mAdapter.getDataCount())
                        .addMap("pageIndex", mPageIndex)
                        .addMap("bucketId", mBucketId)
                        .addMap("loadTime", loadingTime)
                        .addMap("lastModified", mLastModified)
                        .addMap("count", resultCount)
                        .addMap(trackFrom)
                        .addMap("limit", getLimit())
                        .addMap("preAllCount", preAllCount);
                MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", trackMap);
                if (isDebug) {
                    Objects.toString(trackMap);
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                if (loadGeneration != mLoadGeneration) {
                    return;
                }
                markLoadMoreDoing(loadFrom, false);
                if (getActivity() == null) {
                    return;
                }
                dismisLoadingControl();
                // A SecurityException means media access is missing, so permission is requested
                // and the same load is retried.
                if (e instanceof SecurityException) {
                    checkPermissionForError(e.getMessage(), loadFrom);
                } else {
                    if (isDebug) {
                        throw new IllegalStateException(e);
                    }
                    trackLoadException("PickError", startTime, e.getMessage(), trackFrom);
                }
            }
        }).fireOn(ExecutorRegistry.getDefaultQueue());
    }


    /**
     * Limits permission-driven retries to three per fragment instance, so repeated failures cannot
     * loop.
     */
    private int errorCount = 0;
    /**
     * Requests the media permissions. Granting them retries the same load, while denial or
     * don't-ask-again finishes the activity, and each outcome sends a monitoring event with the
     * original error text.
     */
    private void checkPermissionForError(final String errInfo, final String loadFrom) {
        if (errorCount >= 3) {
            return;
        }
        errorCount++;
        OnPermissionResultListener listener = new OnPermissionResultListener() {
            @Override
            public void onSucceed(String[] permissions) {
                asyncLoadCursor(loadFrom);
                checkPermissionErrorMonitor("PickLoadPermissionReLoad", errInfo);
            }

            @Override
            public void onFailed(String[] permissions) {
                finishActivity();
                checkPermissionErrorMonitor("PickLoadPermissionFailed", errInfo);
            }

            @Override
            public void onNotAskAgain(String[] permissions) {
                finishActivity();
                checkPermissionErrorMonitor("PickLoadPermissionNotAsk", errInfo);
            }
        };
        List<String> permissionList = MediaPermissionUtil.buildMediaPermissionList(getContext(), false, true);
        checkPermissionForPicker(listener, permissionList.toArray(new String[permissionList.size()]));
    }

    private void checkPermissionErrorMonitor(String caseType, String errInfo) {
        MonitorTrackInterface.getInstance().sendCustomEvent("ImAlbumMonitor", new TrackMap("caseType", caseType)
                .addMap("pageIndex", mPageIndex)
                .addMap("bucketId", mBucketId)
                .addMap("errInfo", errInfo)
                .addMap("limit", getLimit()));
    }

    /**
     * Only load-more loads own the in-flight flag; create and bucket loads leave it unchanged.
     */
    private void markLoadMoreDoing(String loadFrom, boolean val) {
        if (LOAD_FROM_MORE.equals(loadFrom)) {
            mIsLoadCursor = val;
        }
    }

    /**
     * Switches albums. It bumps the generation so pending loads are ignored, resets paging and the
     * cursor, clears the adapter if it exists, and loads the first page of the new bucket.
     */
    public void setBucketId(String bucketId) {
        mBucketId = bucketId == null ? "" : bucketId;
        mLoadGeneration++;
        mPageIndex = 0;
        mLastModified = 0;
        mIsLoadCursor = false;
        if (mAdapter != null) {
            mAdapter.clearItems();
        }
        asyncLoadData(LOAD_FROM_SET_BUCKET);
    }

    /**
     * Short form. Camera, album, crop and original-image flags fall back to the onCreate defaults
     * (enabled) and auto-rotate to off, with no extra params or source page.
     */
    public static FragmentMultiImagePicker newInstance(String bucketId, int pickedMaxSize,
                                                       ArrayList<String> alreadyPickedImages,
                                                       boolean needVideo, boolean onlyVideo, int maxDuration) {
        FragmentMultiImagePicker fragment = new FragmentMultiImagePicker();
        Bundle args = new Bundle();
        args.putString("_name_image_dir", bucketId);
        args.putInt("_name_image_picked_max_size", pickedMaxSize);
        args.putStringArrayList("_name_image_picked", alreadyPickedImages);
        args.putBoolean(_NAME_NEED_VIDEO, needVideo);
        args.putBoolean(_NAME_PICK_ONLY_VIDEO, onlyVideo);
        args.putInt(_NAME_VIDEO_MAX_DURATION, maxDuration);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the short form, but it also sets the camera, album, crop and auto-rotate flags and the
     * extra params; the original-image flag and source page keep their defaults.
     */
    public static FragmentMultiImagePicker newInstance(String bucketId, int pickedMaxSize,
                                                       ArrayList<String> alreadyPickedImages,
                                                       boolean needVideo, boolean onlyVideo, int maxDuration, boolean enableCamera,
                                                       boolean enableAlbum, boolean enableCropImage, boolean autoRotateImage, String extraParams) {
        FragmentMultiImagePicker fragment = new FragmentMultiImagePicker();
        Bundle args = new Bundle();
        args.putString("_name_image_dir", bucketId);
        args.putInt("_name_image_picked_max_size", pickedMaxSize);
        args.putStringArrayList("_name_image_picked", alreadyPickedImages);
        args.putBoolean(_NAME_NEED_VIDEO, needVideo);
        args.putBoolean(_NAME_PICK_ONLY_VIDEO, onlyVideo);
        args.putInt(_NAME_VIDEO_MAX_DURATION, maxDuration);
        args.putBoolean(_NAME_ENABLE_CAMERA, enableCamera);
        args.putBoolean(_NAME_ENABLE_ALBUM, enableAlbum);
        args.putBoolean(_NAME_ENABLE_CROP_IMAGE, enableCropImage);
        args.putBoolean(_NAME_AUTO_ROTATE_IMAGE, autoRotateImage);
        args.putString(_NAME_EXTRA_PARAMS, extraParams);
        fragment.setArguments(args);
        return fragment;
    }

    // 带sourcePage参数，默认显示原图选择框
    public static FragmentMultiImagePicker newInstance(String bucketId, int pickedMaxSize,
                                                       ArrayList<String> alreadyPickedImages,
                                                       boolean needVideo, boolean onlyVideo,
                                                       int maxDuration, boolean enableCamera,
                                                       boolean enableAlbum, boolean enableCropImage,
                                                       boolean autoRotateImage, String extraParams, String sourcePage) {
        // Delegates to the full form with enableOriginalImage set to true.
        return newInstance(bucketId, pickedMaxSize, alreadyPickedImages, needVideo, onlyVideo, maxDuration, enableCamera, enableAlbum, enableCropImage, autoRotateImage, true, extraParams, sourcePage);
    }

    // enableOriginalImage控制是否显示原图选择框
    public static FragmentMultiImagePicker newInstance(String bucketId, int pickedMaxSize,
                                                       ArrayList<String> alreadyPickedImages,
                                                       boolean needVideo, boolean onlyVideo,
                                                       int maxDuration, boolean enableCamera,
                                                       boolean enableAlbum, boolean enableCropImage,
                                                       boolean autoRotateImage, boolean enableOriginalImage,
                                                       String extraParams, String sourcePage) {
        // Full form that writes every argument key that onCreate reads.
        FragmentMultiImagePicker fragment = new FragmentMultiImagePicker();
        Bundle args = new Bundle();
        args.putString("_name_image_dir", bucketId);
        args.putInt("_name_image_picked_max_size", pickedMaxSize);
        args.putStringArrayList("_name_image_picked", alreadyPickedImages);
        args.putBoolean(_NAME_NEED_VIDEO, needVideo);
        args.putBoolean(_NAME_PICK_ONLY_VIDEO, onlyVideo);
        args.putInt(_NAME_VIDEO_MAX_DURATION, maxDuration);
        args.putBoolean(_NAME_ENABLE_CAMERA, enableCamera);
        args.putBoolean(_NAME_ENABLE_ALBUM, enableAlbum);
        args.putBoolean(_NAME_ENABLE_CROP_IMAGE, enableCropImage);
        args.putBoolean(_NAME_AUTO_ROTATE_IMAGE, autoRotateImage);
        args.putBoolean(_NAME_ENABLE_ORIGINAL_IMAGE, enableOriginalImage);
        args.putString(_NAME_EXTRA_PARAMS, extraParams);
        args.putString(_NAME_SOURCE_PAGE_PARAMS, sourcePage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be set before onCreateView, where it decides edit-button visibility and item-click
     * wiring.
     */
    public void setIsFromImageSearch(boolean isFromImageSearch) {
        mIsFromImageSearch = isFromImageSearch;
    }

    /**
     * Sets the checkbox state and shows the size text only when the original option is on.
     */
    private void isOriginal(boolean isOriginal) {
        if (isOriginal) {
            mImageOriginalCheckBox.setChecked(true);
            mImageSizeText.setVisibility(View.VISIBLE);
        } else {
            mImageOriginalCheckBox.setChecked(false);
            mImageSizeText.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter sums the selected sizes with help from mImageItemSizeMap, and the total is shown
     * in parentheses using the platform's short file-size format.
     */
    private void setImageSizeText() {
        long size = mAdapter.computeSelectedSize(mImageItemSizeMap);
        String imageSize = "(" + Formatter.formatShortFileSize(getContext(), size) + ")";
        mImageSizeText.setText(imageSize);
    }

    /**
     * 修改图片size到区间内
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Uses the smaller of the two scale factors so the result fits both bounds and keeps its
        // aspect. Fitting 4000×3000 into 2000×1125 gives factors 0.5 and 0.375, so the result is
        // 1500×1125.
        Bitmap result;
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        float widthScale = maxWidth / (float) origWidth;
        float heightScale = maxHeight / (float) origHeight;
        float scale = Math.min(widthScale, heightScale);
        int targetWidth = (int) (origWidth * scale);
        int targetHeight = (int) (origHeight * scale);
        result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true); // 新产生的bitmap
        return result;
    }

    /**
     * 旋转bitmap
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Creates a new bitmap rotated by the given degrees with filtering, so a 90 or 270 degree
        // turn swaps width and height. The caller recycles the source.
        Bitmap result;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return result;
    }

    /**
     * Reads oneSelectionCrop.ratio2 in W:H form. Width is stored only after both halves parse, so
     * a null object, a missing key, a string without ':' (its substring throws and the outer catch
     * takes it) or a bad number all leave (0, 0), meaning no ratio.
     */
    private Pair<Integer,Integer> parseRatio(JSONObject jsonObject) {
        int width = 0;
        int height = 0;
        try {
            JSONObject obj = jsonObject.getJSONObject("oneSelectionCrop");
            if (obj != null) {
                String ratio = obj.getString("ratio2");
                if (ratio != null) {
                    int index = ratio.indexOf(':');
                    try {
                        int parsedWidth = Integer.parseInt(ratio.substring(0, index));
                        height = Integer.parseInt(ratio.substring(index + 1, ratio.length()));
                        width = parsedWidth;
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return new Pair<>(width, height);
    }

    /**
     * Runs off the main thread and always returns the same path. It reads the EXIF orientation,
     * works out the size after rotation from the bounds alone, and limits it to 2000×2000 or a
     * ratio box. The file is decoded, rotated, scaled and overwritten as JPEG at quality 100 only
     * when a rotation or a downscale is needed; exceptions are caught here.
     */
    private String rotatePhoto(String imagePath) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        Bitmap scaledBitmap = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(imagePath);
            ExifInterface exif = new ExifInterface(fis);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                default:
                    break;
            }
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, ops);
            int originalWidth = ops.outWidth;
            int originalHeight = ops.outHeight;
            int targetWidth = originalWidth;
            int targetHeight = originalHeight;
            // Rotated bounding box: at 90 or 270 degrees sin is 1 and cos is about 0, so 3000×4000
            // becomes 4000×3000, while 180 keeps the size.
            if (rotationAngle != 0) {
                double radians = Math.toRadians(rotationAngle);
                targetWidth = (int) ((Math.abs(Math.sin(radians) * originalHeight)) + (Math.abs(Math.cos(radians) * originalWidth)));
                targetHeight = (int) ((Math.abs(Math.sin(radians) * originalWidth)) + (Math.abs(Math.cos(radians) * originalHeight)));
            }

            Pair<Integer, Integer> ratio = parseRatio(mExtraParams);

            // Default bound of 2000x2000 pixels. A parsed ratio keeps the longer side at that
            // bound and derives the other side from the ratio.
            int width = 2000;
            int height = 2000;
            // A ratio of 16:9 keeps width 2000 and gives height 2000×9/16 = 1125, and 3:4 keeps
            // height 2000 and gives width 1500. The long cast keeps the product from overflowing
            // int.
            if (ratio.first != 0 && ratio.second != 0) {
                if (ratio.first >= ratio.second) {
                    height = (int) ((long) width * ratio.second / ratio.first);
                } else {
                    width = (int) ((long) height * ratio.first / ratio.second);
                }
            }

            boolean needRotate = rotationAngle != 0;
            // Scaling is tested against the rotated size, because that is the shape of the bitmap
            // that will be scaled.
            boolean needScale = targetWidth > width || targetHeight > height;
            if (needRotate || needScale) {
                ops.inJustDecodeBounds = false;
                // inSampleSize 1 decodes at full resolution; the options object is reused from the
                // bounds pass.
                ops.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(imagePath, ops);
                if (needRotate) {
                    rotatedBitmap = rotateBitmap(bitmap, rotationAngle);
                    // The source is recycled once the rotated copy exists, and bitmap then refers
                    // to the newest copy.
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }
                if (needScale) {
                    scaledBitmap = scaleBitmap(bitmap, width, height);
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
                /* 保存作修改之后的图 */
                if (bitmap != null) {
                    fos = new FileOutputStream(imagePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }
            }
        } catch (Exception e) {

        } finally {

            // Closes the streams and recycles each bitmap that may still be alive, whichever path
            // was taken.
            try {
                if (fis != null) {
                    fis.close();
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (rotatedBitmap != null) {
                    rotatedBitmap.recycle();
                }

                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        return imagePath;
    }

    // 网格间距
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Gap in pixels between cells, and a column count that must match the layout manager's
         * span; setImageSpan recreates the decoration whenever the span changes.
         */
        public int spacing;
        public int spanCount;
        public GridSpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        /**
         * Splits the spacing so each column gets the same total horizontal inset: spacing 12 with
         * 4 columns gives (left, right) of (0, 9), (3, 6), (6, 3) and (9, 0). Only rows after the
         * first get a top gap.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;
            outRect.left = spacing * column / spanCount;
            outRect.right = spacing - (spacing * (column + 1) / spanCount);
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
