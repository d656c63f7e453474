/*
 * Shows one cloud-disk file and lets the user preview it, download it to the public Downloads
 * folder, save it to their own cloud space, open it in another app or share it. initRuntimeEnv
 * fills mCloudFileDetail from a parcelable extra, or asks a presenter to load it using ids and
 * names from the extras and the URI query, and the presenter reports back through onReadyView,
 * onFinishView and onErrorView. Preview, open and download go through checkFileVirus callbacks
 * that continue only when the file is normal or the user chooses to continue. refreshBottomLayout
 * recomputes the bottom buttons and the share item from whether the computed Downloads file
 * exists, and it starts one automatic download when the screen opened on Wi-Fi.
 */
package com.alibaba.hermes.im;

import android.Manifest;
import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.fs2.download.Fs2DownloadTask;
import android.alibaba.thallo.file.transport.FileTransportInterface;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nirvana.core.async.Task;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.AsyncContract;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.nirvana.core.cache.utils.IOUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galnetra.android.activities.BaseParentSecondaryActivity;
import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.cloud.presenter.CloudFilePreviewPresenter;
import com.alibaba.hermes.im.cloud.presenter.CloudFilePreviewPresenterImpl;
import com.alibaba.hermes.im.customtabs.CustomTabsService;
import com.alibaba.hermes.im.fragment.CloudFileDetailFragment;
import com.alibaba.hermes.im.fragment.SystemWebViewFragment;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.ImTrackUtils;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.BaseSaveResult;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.utils.AtmFileUtils;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.intl.android.attach.EnumFileType;
import com.alibaba.intl.android.attach.base.AttachManagerInterface;
import com.alibaba.intl.android.attach.callback.FileVirusCallback;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.alibaba.openatm.util.ImLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ExecutorRegistry;
import unnamed.FileHelper;
import unnamed.FileSizeUtil;
import unnamed.NetworkUtil;
import unnamed.VideoPlayHelper;

/**
 * Registered under the "previewCloudFile" route host; it also implements the presenter's view
 * interface, so the loading dialog and the loaded detail arrive through the three view callbacks
 * at the end of the class.
 */
@RouteScheme(scheme_host = "previewCloudFile", before = {CloudImagePreviewBefore.class})
public class CloudFileDetailActivity extends BaseParentSecondaryActivity implements
        View.OnClickListener, CloudFilePreviewPresenter.CloudFilePreviewView {

    // Keys for the intent extras read in initRuntimeEnv; the id and parent id extras are read as
    // longs, where 0 means absent.
    public static final String INTENT_EXTRA_FILE_NAME = "intent_extra_file_url_name";
    public static final String INTENT_EXTRA_DOCUMENT = "intent_extra_document";
    public static final String INTENT_MSG_ID = "msgId";
    public static final String INTENT_EXTRA_ID = "id";
    public static final String INTENT_PARENT_ID = "parentId";
    public static final String INTENT_EXTRA_MODE = "listType";
    public static final String INTENT_EXTRA_IS_LIST = "isFromList";
    public static final String INTENT_AUTH_TYPE = "authType";

    private static final String TAG = "CloudFileDetailActivity";
    // Title fallback when the detail has no nodeName; taken from the document's nodeName, the
    // file-name extra or the "fileName" query parameter, in that order.
    private String mFileName;
    // Package-visible so other code in the package can reach them; the download callback hides
    // these two buttons while a download runs.
    View mDownloadView;
    View mSaveView;
    private TextView mDownloadTextView;
    private View mOpenFileView;
    // Shown only while a download runs; onUpdate writes the progress text into it.
    View mDownloadProgressLayout;
    TextView mDownloadProgressTextView;

    // Central state for the screen, null until the parcelable extra or onFinishView sets it; most
    // actions return early or show a failure toast while it or its fileInfo is null.
    CloudFileDetail mCloudFileDetail;
    // String ids used for the presenter request and for the preview and download tracking events;
    // they come from the URI query or from the long extras.
    String mFileId;
    String mFileParentId;
    String mMsgId;
    // Raw "personalDisk" query value; HermesBizUtil.isCompanyDisk on it picks the auth type for
    // the request and decides whether the save button stays visible.
    private String mPersonalDisk;
    private CloudFileDetailFragment mDetailFragment;
    // Created lazily on the first download attempt off Wi-Fi, then reused, and dismissed in
    // onDestroy.
    private AccioConfirmDialog mWifiConfirmDialog;
    // Resolved in order from the "selfAliId" extra, the "selfLoginId" extra, the same two query
    // parameters, and finally the current member's id.
    private String mSelfAliId;
    // Null until onCreateOptionsMenu runs; showShareMenuItem ignores visibility changes before
    // then.
    private MenuItem mShareMenuItem;
    // Cache of the first path built by getPublicDownloadFile; every later call returns it no
    // matter which file name is passed.
    private File mDownloadFile;
    // When true, refreshBottomLayout hides the save-to-space button.
    private boolean mFromList = false;
    // Captured from the Wi-Fi state at start; refreshBottomLayout clears it after the first
    // automatic download, so a missing file triggers at most one auto download.
    private boolean mAutoDownload;

    // WebView preview fragment; once created, later preview requests only show it again.
    private Fragment mPreviewFragment;
    private static final String URL_ERROR = "http://www.example/help/maintenance.html";
    private static final String URL_404 = "http://clouddisk.example/file/";
    private static final String URL_404_S = "https://clouddisk.example/file/";

    // Created in onCreate only when the custom-tab experiment is on, warmed up with the preview
    // URL in dispatcherJump, and destroyed in onDestroy.
    private CustomTabsService mCustomTabsService = null;
    // When true, dispatcherJump never opens the WebView preview automatically, even on Wi-Fi.
    private boolean mIsShouldOpenCustomTabs = false;
    // Used by checkVirusBeforePreview: a normal file or a user who continues goes on to
    // dispatcherJump, while a cancel only refreshes the bottom bar and sends a monitor event.
    FileVirusCallback previewCallback = new FileVirusCallback() {
        @Override
        public void onFileNormal() {
            dispatcherJump();
        }

        @Override
        public void onFilePossibleInfectedCancel() {
            refreshBottomLayout();
            MonitorTrackInterface.getInstance().sendEvent("virus_low_cancel", new TrackMap());
        }

        @Override
        public void onFilePossibleInfectedContinue() {
            MonitorTrackInterface.getInstance().sendEvent("virus_low_continue", new TrackMap());
            dispatcherJump();
        }
    };

    // Used by openInOtherApp; it follows the same pattern as previewCallback but ends in
    // openFileInOtherApp.
    private FileVirusCallback openInOuterAppCallback = new FileVirusCallback() {
        @Override
        public void onFileNormal() {
            openFileInOtherApp();
        }

        @Override
        public void onFilePossibleInfectedCancel() {
            refreshBottomLayout();
            MonitorTrackInterface.getInstance().sendEvent("virus_low_cancel", new TrackMap());
        }

        @Override
        public void onFilePossibleInfectedContinue() {
            MonitorTrackInterface.getInstance().sendEvent("virus_low_continue", new TrackMap());
            openFileInOtherApp();
        }
    };

    // Used by forcePreview; unlike the other preview callbacks, a cancel does not refresh the
    // bottom bar.
    FileVirusCallback forcePreviewCallback = new FileVirusCallback() {
        @Override
        public void onFileNormal() {
            changeToPreview();
        }

        @Override
        public void onFilePossibleInfectedCancel() {
            MonitorTrackInterface.getInstance().sendEvent("virus_low_cancel", new TrackMap());
        }

        @Override
        public void onFilePossibleInfectedContinue() {
            MonitorTrackInterface.getInstance().sendEvent("virus_low_continue", new TrackMap());
            changeToPreview();
        }
    };

    // Prefers a Custom Tab when the service exists and reports itself valid; any exception while
    // launching falls back to the in-app WebView fragment, so a preview is still attempted.
    private void changeToPreview() {
        if (mCustomTabsService != null && mCustomTabsService.isValid()) {
            if (ImLog.debug()) {
                ImLog.d(TAG, "mCustomTabsService is valid");
            }
            try {
                displayPreviewCustomTabs();
            } catch (Exception e) {
                displayPreviewFragment();
            }
        } else {
            displayPreviewFragment();
        }

        // The click is tracked even when neither display path had a URL to show.
        if (mCloudFileDetail != null && mCloudFileDetail.fileInfo != null) {
            TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
            BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "previewClick", trackMap);
        }
    }

    // Used for downloads; a cancel does nothing, so the download button stays as it was.
    FileVirusCallback downloadCallback = new FileVirusCallback() {
        @Override
        public void onFileNormal() {
            downloadAttachment();
        }

        @Override
        public void onFilePossibleInfectedCancel() {

        }

        @Override
        public void onFilePossibleInfectedContinue() {
            downloadAttachment();
        }
    };

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    /**
     * check virus before preview file
     */
    public void checkVirusBeforePreview(String virusLevel) {
        if ("virus".equals(virusLevel)) {
            refreshBottomLayout();
        }
        AttachManagerInterface.getInstance().checkFileVirus(this, virusLevel, previewCallback);
    }

    /**
     * check virus, then force preview file
     */
    public void forcePreview(String virusLevel) {
        AttachManagerInterface.getInstance().checkFileVirus(this, virusLevel, forcePreviewCallback);
    }

    // When a detail fragment already exists it is only shown again, so it keeps the detail it was
    // built with; otherwise a new one is built from the current mCloudFileDetail and placed in the
    // content container.
    public void displayDetailFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mDetailFragment != null) {
            transaction.show(mDetailFragment);
            try {
                transaction.commit();
            } catch (Exception e) {
                // commit failure is ignored
            }

        } else {
            mDetailFragment = CloudFileDetailFragment.newInstance(mCloudFileDetail);
            transaction.replace(R.id.id_layout_content_cloud_file_detail, mDetailFragment, "CloudFileDetailFragment");
            try {
                transaction.commit();
            } catch (Exception e) {
                // commit failure is ignored
            }
        }
    }

    // The first call needs a non-empty preview URL and returns silently without one; it removes
    // the detail fragment, commits allowing state loss, and tracks the "preview" event, while
    // later calls just show the existing fragment.
    public void displayPreviewFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mPreviewFragment != null) {
            transaction.show(mPreviewFragment);
            transaction.commit();
        } else {
            String url = getPreviewUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            mPreviewFragment = SystemWebViewFragment.newInstance(url);
            if (mPreviewFragment == null) {
                return;
            }
            if (mDetailFragment != null) {
                transaction.remove(mDetailFragment);
                transaction.detach(mDetailFragment);
            }
            transaction.replace(R.id.id_layout_content_cloud_file_detail, mPreviewFragment, "PreviewFragment");
            transaction.commitAllowingStateLoss();

            // Only reached with a non-empty URL, which getPreviewUrl can return only when
            // mCloudFileDetail and its fileInfo are non-null, so these dereferences hold.
            TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
            BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "preview", trackMap);
        }
    }

    // Exceptions from launchUrl are not caught here; changeToPreview catches them and falls back
    // to the WebView fragment.
    private void displayPreviewCustomTabs() {
        final String url = getPreviewUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mCustomTabsService.launchUrl(url);

        // As in displayPreviewFragment, a non-empty URL implies that the detail and its fileInfo
        // are present.
        TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
        BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "preview", trackMap);
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_cloud_file_detail;
    }

    // Prefers the loaded node name, so a detail from the presenter replaces a name passed in the
    // intent.
    @Override
    public String getActivityNavTitle() {
        if (mCloudFileDetail != null &&
                mCloudFileDetail.fileInfo != null &&
                !TextUtils.isEmpty(mCloudFileDetail.fileInfo.nodeName)) {
            return mCloudFileDetail.fileInfo.nodeName;
        }
        return mFileName;
    }

    @Override
    public int getBottombarLayout() {
        return R.layout.layout_bottom_cloud_file_detail;
    }

    // Shows the detail fragment only when a detail is already present; otherwise onFinishView
    // shows it after the presenter returns.
    @Override
    public void initBodyControl() {
        super.initBodyControl();

        if (mCloudFileDetail != null) {
            displayDetailFragment();
        }
    }

    // The views bound here must exist before refreshBottomLayout runs, because it dereferences
    // them without null checks.
    @Override
    public void initBottomControl() {
        super.initBottomControl();

        mDownloadView = findViewById(R.id.id_bt_download_bottom_cloud_file_detail);
        mSaveView = findViewById(R.id.id_bt_save_bottom_cloud_file_detail);
        mDownloadTextView = (TextView) findViewById(R.id.id_tv_download_bottom_cloud_file_detail);
        mDownloadProgressLayout = findViewById(R.id.id_layout_progress_download_bottom);
        mDownloadProgressTextView = (TextView) findViewById(R.id.id_tv_progress_download_bottom);
        mOpenFileView = findViewById(R.id.id_bt_open_bottom_cloud_file_detail);
        mDownloadView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mOpenFileView.setOnClickListener(this);

        refreshBottomLayout();
    }

    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();

        Intent intent = getIntent();
        FileNode fileNode = new FileNode();
        // A snapshot taken once: reconnecting to Wi-Fi later does not turn on auto download.
        mAutoDownload = NetworkUtil.isWifiConnected();
        if (intent.hasExtra(INTENT_EXTRA_IS_LIST)) {
            mFromList = intent.getBooleanExtra(INTENT_EXTRA_IS_LIST, false);
        }
        if (intent.hasExtra(INTENT_EXTRA_DOCUMENT)) {
            // When the document extra is present the presenter is never asked, and the detail is
            // used exactly as passed.
            mCloudFileDetail = intent.getParcelableExtra(INTENT_EXTRA_DOCUMENT);
            mFileName = mCloudFileDetail != null ? mCloudFileDetail.fileInfo.nodeName : "";
        }
        mSelfAliId = intent.getStringExtra("selfAliId");
        if (TextUtils.isEmpty(mSelfAliId)) {
            String selfLoginId = intent.getStringExtra("selfLoginId");
            mSelfAliId = ImIdHelper.getInstance().aliIdBySelfLoginId(selfLoginId);
        }

        // Query parameters give the ids for deep links; they are read even when a document extra
        // was given, and then they only feed tracking.
        Uri intentUri = intent.getData();
        if (intentUri != null) {
            mFileId = intentUri.getQueryParameter("fileId");
            mFileParentId = intentUri.getQueryParameter("fileParentId");
            mMsgId = intentUri.getQueryParameter("msgId");
            mPersonalDisk = intentUri.getQueryParameter("personalDisk");

            if (TextUtils.isEmpty(mSelfAliId)) {
                mSelfAliId = intentUri.getQueryParameter("selfAliId");
                if (TextUtils.isEmpty(mSelfAliId)) {
                    String selfLoginId = intentUri.getQueryParameter("selfLoginId");
                    mSelfAliId = ImIdHelper.getInstance().aliIdBySelfLoginId(selfLoginId);
                }
            }
        }
        if (TextUtils.isEmpty(mSelfAliId)) {
            mSelfAliId = MemberInterface.getInstance().getCurrentAliId();
        }

        // Without a document the screen needs either a file name or both query ids to request the
        // detail; if neither is available it finishes at once.
        if (mCloudFileDetail == null) {
            if (intent.hasExtra(INTENT_EXTRA_FILE_NAME)) {
                mFileName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME);
            }
            if (TextUtils.isEmpty(mFileName) && intent.getData() != null) {
                mFileName = intent.getData().getQueryParameter("fileName");
            }
            // When no document extra is given, a msgId extra overwrites any msgId that came from
            // the URI query.
            if (intent.hasExtra(INTENT_MSG_ID)) {
                mMsgId = intent.getStringExtra(INTENT_MSG_ID);
            }
            // Note that a file name alone is enough to send a request, even when no ids are known.
            if (!TextUtils.isEmpty(mFileName) || (!TextUtils.isEmpty(mFileId) && !TextUtils.isEmpty(mFileParentId))) {
                // support personal space or company space
                long fileId = intent.getLongExtra(INTENT_EXTRA_ID, 0);
                long parentId = intent.getLongExtra(INTENT_PARENT_ID, 0);
                String authType;
                // Three cases pick the ids and auth type. With extras id=5 and parentId=7, the ids
                // become "5" and "7" and the auth extra is kept only if it is "personal" or
                // "company" (for example "team" becomes "personal"). With no long extras but both
                // query ids, the auth type comes from isCompanyDisk(mPersonalDisk). With only a
                // file name, the node keeps its default ids and the auth type is "company".
                if (fileId != 0 && parentId != 0) {
                    mFileId = String.valueOf(fileId);
                    mFileParentId = String.valueOf(parentId);
                    fileNode.id = fileId;
                    fileNode.parentId = parentId;
                    authType = intent.getStringExtra(INTENT_AUTH_TYPE);
                    if (!"personal".equals(authType) && !"company".equals(authType)) {
                        authType = "personal";
                    }
                } else if (!TextUtils.isEmpty(mFileId) && !TextUtils.isEmpty(mFileParentId)) {
                    fileNode.setId(mFileId);
                    fileNode.setParentId(mFileParentId);
                    if (HermesBizUtil.isCompanyDisk(mPersonalDisk)) {
                        authType = "company";
                    } else {
                        authType = "personal";
                    }
                } else {
                    authType = "company";
                }
                // The "conversationId" extra is passed as the presenter's aliId argument.
                final String aliId = intent.getStringExtra("conversationId");
                // The presenter receives this activity both as a context and as a weak view
                // reference, and its result comes back through onReadyView and onFinishView.
                CloudFilePreviewPresenterImpl previewPresenter = new CloudFilePreviewPresenterImpl(this, new WeakReference<>(this));
                previewPresenter.requestCloudFileDetail(mSelfAliId, fileNode, authType, aliId);
            } else {
                // Tracked as "NotStart" because no request was made; onDestroy will later add its
                // own Success or Fail event.
                finishActivity();
                trackFilePreviewState("NotStart");
            }
        }
    }

    // The experiment flag is read once for each creation; mCustomTabsService stays null when it is
    // off, which the preview paths check.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusinessTrackInterface.getInstance().trackPageExposure(getPageInfo(), "2020MC_Page_FilePreview_Show", "600", null);
        mIsShouldOpenCustomTabs = ImBizAbUtils.shouldOpenCloudFileByCustomTab();
        if (mIsShouldOpenCustomTabs) {
            mCustomTabsService = new CustomTabsService(this);
        }
    }

    // Each button runs its action first and then sends its track event, whatever the action's
    // outcome.
    @Override
    public void onClick(View v) {
        if (R.id.id_bt_download_bottom_cloud_file_detail == v.getId()) {
            prepareToDownloadAttachment();
            BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "2020MC_FilePreview_Save");
        } else if (R.id.id_bt_save_bottom_cloud_file_detail == v.getId()) {
            saveFileToMySpace();
            BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "2020MC_FilePreview_SavetoDrive");
        } else if (R.id.id_bt_open_bottom_cloud_file_detail == v.getId()) {
            openFileInOtherApp();
            BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "2020MC_FilePreview_OpenInOther");
        }
    }

    // Refreshes after inflating because the share item may be created after initBottomControl's
    // first refresh; this lets it pick up the current file-exists state.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_detail, menu);
        mShareMenuItem = menu.findItem(R.id.menu_share);
        refreshBottomLayout();
        return super.onCreateOptionsMenu(menu);
    }

    // Returns true on a destroyed activity to consume the event without acting.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isDestroyed()) {
            return true;
        }

        if (item.getItemId() == R.id.menu_share) {
            shareFileToOtherApp();
            BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "2020MC_FilePreview_ShareToOther");
        }
        return super.onOptionsItemSelected(item);
    }

    // The final state is "Success" whenever a preview URL is known, whether or not a preview was
    // actually shown.
    @Override
    public void onDestroy() {
        if (mWifiConfirmDialog != null) {
            mWifiConfirmDialog.dismiss();
        }
        if (mCustomTabsService != null) {
            mCustomTabsService.destroy();
        }
        super.onDestroy();
        trackFilePreviewState(getPreviewTrackState());
    }

    // Sends a "FilePreview" event of type "CloudDisk" with the current preview URL, which may be
    // empty when no detail loaded.
    private void trackFilePreviewState(String state) {
        TrackMap trackMap = new TrackMap("type", "CloudDisk");
        trackMap.addMap("url", getPreviewUrl());
        trackMap.addMap("state", state);
        BusinessTrackInterface.getInstance().trackCustomEvent("FilePreview", trackMap);
    }

    private String getPreviewTrackState() {
        if (TextUtils.isEmpty(getPreviewUrl())) {
            return "Fail";
        }
        return "Success";
    }

    // Returns "" when no detail is loaded; a loaded detail's previewUrl is passed through
    // unchanged, and callers test it with TextUtils.isEmpty.
    private String getPreviewUrl() {
        if (mCloudFileDetail != null && mCloudFileDetail.fileInfo != null) {
            return mCloudFileDetail.fileInfo.previewUrl;
        }
        return "";
    }

    // Videos and images are handed to the player or the image browser and this screen finishes.
    // Other files open the WebView preview directly only if the type supports preview, the URL is
    // non-empty, custom tabs are off and Wi-Fi is on; otherwise the Custom Tab is warmed up with
    // the URL and the detail fragment is shown.
    private void dispatcherJump() {
        if (mCloudFileDetail == null || mCloudFileDetail.fileInfo == null) {
            return;
        }

        if (AtmFileUtils.isVideoType(mCloudFileDetail.fileInfo.materialType)) { // 视频
            VideoPlayHelper.playVideo(this, "chat-card", mCloudFileDetail.fileInfo.downloadUrl, mCloudFileDetail.fileInfo.thumbnailUrl);
            finishActivity();
        } else if (AtmFileUtils.isImageType(mCloudFileDetail.fileInfo.materialType)) { // 图片
            // The image browser receives the preview URL, not the download URL, as its single
            // entry at index 0.
            ArrayList<CacheFile> cacheFiles = new ArrayList<>();
            CacheFile file = new CacheFile();
            file.setUri(mCloudFileDetail.fileInfo.previewUrl);
            cacheFiles.add(file);
            ImageRouteInterface.getInstance().openImageBrowser(this, cacheFiles, 0, false);
            finishActivity();
        } else {
            boolean supportPreview = AttachManagerInterface.getInstance().isSupportPreview(mCloudFileDetail.fileInfo.materialType);
            String url = mCloudFileDetail.fileInfo.previewUrl;
            if (supportPreview && !TextUtils.isEmpty(url) && !mIsShouldOpenCustomTabs && NetworkUtil.isWifiConnected()) {
                // 支持预览，且进入此页面为WIFI情况下自动跳转到预览页面的情况，直接打开WebView
                displayPreviewFragment();
            } else {
                if (mCustomTabsService != null) {
                    mCustomTabsService.init(url);
                }
                displayDetailFragment();
            }
            // Only the non-media branch refreshes, since the other two branches finish the
            // activity.
            refreshBottomLayout();
        }
    }

    /**
     * prepare to download attachment
     */
    private void prepareToDownloadAttachment() {
        if (!isNetworkConnected()) {
            showToastMessage(R.string.common_error, 0);
            return;
        }
        if (NetworkUtil.isWifiConnected() && mCloudFileDetail != null) {
            AttachManagerInterface.getInstance().checkFileVirus(this, mCloudFileDetail.scanResult, downloadCallback);
        } else {
            if (mWifiConfirmDialog == null) {
                mWifiConfirmDialog = new AccioConfirmDialog(this)
                        .setPositiveText(getString(R.string.common_ok))
                        .setPositiveColorRes(R.color.dpl_colorPrimary)
                        .setNegativeText(getString(R.string.alicloud_driver_preview_download_without_wifi_dont_allow))
                        .setContent(getString(R.string.alicloud_driver_preview_download_without_wifi))
                        .setDialogTitle(getString(R.string.alicloud_driver_preview_download_permission))
                        .setOnDialogClickListener(new AccioConfirmDialog.OnDialogClickListener() {
                            @Override
                            public void onDialogClick(int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE && mCloudFileDetail != null) {
                                    AttachManagerInterface.getInstance().checkFileVirus(CloudFileDetailActivity.this, mCloudFileDetail.scanResult,
                                            downloadCallback);
                                }
                            }
                        });
            }
            mWifiConfirmDialog.show();
        }
    }

    /**
     * download attachment
     */
    private void downloadAttachment() {
        Fs2DownloadTask downloadTask = FileTransportInterface.getInstance().createDownloadTask();
        // Strips the "{}" placeholder for the idle label; onUpdate instead fills the same
        // placeholder with "(%s/%s)", so a template "Downloading{}" reads "Downloading(1.2 MB/3
        // MB)" while bytes arrive.
        final String downloadingText = getString(R.string.alicloud_driver_preview_downloading).replace("{}", "");
        if (mCloudFileDetail != null && mCloudFileDetail.fileInfo != null) {
            downloadTask.setDownloadUrl(mCloudFileDetail.fileInfo.downloadUrl);
            TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
            trackMap.addMap("filesize", mCloudFileDetail.fileInfo.nodeSize);
            BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "download", trackMap);
        }
        downloadTask.setCallback(new FileCallback<String, File>() {
            // Formatted on the first update so later updates skip formatting it again.
            String totalSize = "";

            @Override
            public void onStart(FileTask task, String token) {
                mDownloadView.setVisibility(View.GONE);
                mSaveView.setVisibility(View.GONE);
                mDownloadProgressLayout.setVisibility(View.VISIBLE);
                mDownloadProgressTextView.setText(downloadingText);
            }

            @Override
            public void onFailure(FileTask task, String token, Throwable e) {
                mDownloadProgressLayout.setVisibility(View.GONE);
                mDownloadProgressTextView.setText(downloadingText);
                showToastMessage(R.string.alicloud_download_error, 0);
                refreshBottomLayout();
                String materialType = "";
                if (mCloudFileDetail != null && mCloudFileDetail.fileInfo != null) {
                    TrackMap trackMap = new TrackMap("filesize", String.valueOf(mCloudFileDetail.fileInfo.nodeSize));
                    materialType = mCloudFileDetail.fileInfo.materialType;
                    BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "downloadFailed", trackMap);
                }
                ImTrackUtils.filePreAndDownloadErrorTrack("FileDownload", mFileId, mFileParentId, mMsgId,
                        token, 0, materialType, e.getMessage());
            }

            @Override
            public void onSuccess(FileTask task, String token, final File file) {
                final String saveFileName = getSaveFileName();
                if (saveFileName.isEmpty()) {
                    // if mCloudFileDetail is null the fileName is empty
                    showToastMessage(R.string.alicloud_download_error, 0);
                    return;
                }
                final boolean[] saved = {false};
                Task.Builder<Object> taskFactory = TaskFactory.forFragmentActivityJob(CloudFileDetailActivity.this, () -> {
                    try {
                        saveFileToPublicDownload(file, saveFileName);
                        saved[0] = true;
                    } catch (Throwable ignored) {
                        // do nothing
                    }
                    return null;
                });
                taskFactory.whenDone(() -> {
                    // The save finishes asynchronously, so UI updates are skipped once the screen
                    // is going away.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    mDownloadProgressLayout.setVisibility(View.GONE);
                    mDownloadProgressTextView.setText(downloadingText);
                    if (!saved[0]) {
                        showToastMessage(R.string.alicloud_download_error, 0);
                        refreshBottomLayout();
                        return;
                    }
                    // The path shown comes from the cached mDownloadFile, which matches
                    // saveFileName as long as the first cached name was the same.
                    showToastMessage(getString(R.string.common_success) + ":" + getPublicDownloadFile(saveFileName).getAbsolutePath(), 1);
                    refreshBottomLayout();
                    String materialType = "";
                    if (mCloudFileDetail != null
                            && mCloudFileDetail.fileInfo != null) {
                        TrackMap trackMap = new TrackMap("filesize", String.valueOf(mCloudFileDetail.fileInfo.nodeSize));
                        materialType = mCloudFileDetail.fileInfo.materialType;
                        BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "downloadSuccess", trackMap);
                    }
                    ImTrackUtils.filePreAndDownloadSuccessTrack("FileDownload", mFileId, mFileParentId, mMsgId, token, 0, materialType);
                }).execute(ExecutorRegistry.getDatabaseQueue());
            }

            @Override
            public void onUpdate(FileTask task, String token, long total, long downloaded) {
                if (isDestroyed()) {
                    return;
                }
                if (TextUtils.isEmpty(totalSize)) {
                    totalSize = Formatter.formatShortFileSize(CloudFileDetailActivity.this, total);
                }
                mDownloadProgressTextView.setText(String.format(
                        getString(R.string.alicloud_driver_preview_downloading).replace("{}", "(%s/%s)"),
                        Formatter.formatShortFileSize(CloudFileDetailActivity.this, downloaded),
                        FileSizeUtil.formatFileSize(mCloudFileDetail.fileInfo.nodeSize)));

            }
        });
        downloadTask.asyncStart();
    }

    // Builds the target name from fileInfo. With an empty nodeName it is md5 plus "." plus
    // materialType. Otherwise only the text before the first dot is kept: "report.v2.pdf" with
    // gmtCreate "a:b" and type "pdf" gives "report(a_b).pdf", and without gmtCreate it gives
    // "report(<md5>).pdf". It returns "" only when no detail or fileInfo is loaded.
    @VisibleForTesting
    public String getSaveFileName() {
        String fileName = "";
        if (mCloudFileDetail != null && mCloudFileDetail.fileInfo != null) {
            if (TextUtils.isEmpty(mCloudFileDetail.fileInfo.nodeName)) {
                return mCloudFileDetail.fileInfo.md5 + "." + mCloudFileDetail.fileInfo.materialType;
            }
            String[] fileNamePart = mCloudFileDetail.fileInfo.nodeName.split("\\.");
            if (fileNamePart == null || fileNamePart.length == 0) {
                fileName = mCloudFileDetail.fileInfo.md5 + "." + mCloudFileDetail.fileInfo.materialType;
            } else {
                String gmtCreate = "";
                if (TextUtils.isEmpty(mCloudFileDetail.fileInfo.gmtCreate)) {
                    fileName = fileNamePart[0] + "(" + mCloudFileDetail.fileInfo.md5 + ")." + mCloudFileDetail.fileInfo.materialType;
                } else {
                    gmtCreate = mCloudFileDetail.fileInfo.gmtCreate;
                    // Colons are replaced with underscores so the timestamp can appear in a file
                    // name.
                    gmtCreate = gmtCreate.replace(":", "_");
                    fileName = fileNamePart[0] + "(" + gmtCreate + ")." + mCloudFileDetail.fileInfo.materialType;
                }
            }
        }
        return fileName;
    }

    // The first call fixes the path for the activity's lifetime. Below Q it asks for the write
    // permission without waiting for the answer, so a copy that follows at once may still run
    // without it. It creates the public Downloads directory when that is missing.
    @VisibleForTesting
    public File getPublicDownloadFile(String fileName) {
        if (mDownloadFile != null) {
            return mDownloadFile;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
        File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dcimFile.exists()) {
            dcimFile.mkdirs();
        }
        mDownloadFile = new File(dcimFile, fileName);
        return mDownloadFile;
    }

    // On Android Q and above the copy goes through MediaStore, and a false result is thrown as an
    // IOException.
    // Below Q it writes directly to the public Downloads directory, deletes the source, and asks
    // the media scanner to index the new file.
    final void saveFileToPublicDownload(File fromFile, String saveFileName) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!saveFileUsingMediaStore(this, fromFile, saveFileName)) {
                throw new IOException("save to downloads failed");
            }
            return;
        }

        Context context = SourcingBase.getInstance().getApplicationContext();
        FileInputStream fileInputStream = new FileInputStream(fromFile);
        BufferedOutputStream outputStream = null;
        try {
            File saveFile = getPublicDownloadFile(saveFileName);
            outputStream = new BufferedOutputStream(
                    new FileOutputStream(saveFile));

            IOUtils.copy(fileInputStream, outputStream, new IOUtils.ReadCallback() {
                @Override
                public void read(long readLength) {
                    // do nothing
                }
            });
        } finally {
            IOUtils.closeQuietly(fileInputStream, outputStream);
            fromFile.delete();
        }

        // Only reached below Q, since Q and above returned earlier, so the media scanner is asked
        // to index the new file here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(getPublicDownloadFile(saveFileName)));
            context.sendBroadcast(mediaScanIntent);
        }
    }

    // Inserts a new Downloads row named fileName and copies into it. A null insert URI or an
    // IOException returns false and keeps the source file; the source is deleted only after a
    // successful copy.
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveFileUsingMediaStore(Context context, File fromFile, String fileName) {
        final ContentValues contentValues = new ContentValues();
        String relativeLocation = Environment.DIRECTORY_DOWNLOADS;
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        if (uri != null) {
            FileInputStream fileInputStream = null;
            OutputStream outputStream = null;
            try {
                fileInputStream = new FileInputStream(fromFile);
                outputStream = resolver.openOutputStream(uri);
                IOUtils.copy(fileInputStream, outputStream, new IOUtils.ReadCallback() {
                    @Override
                    public void read(long readLength) {
                        //do nothing
                    }
                });
            } catch (IOException e) {
                return false;
            } finally {
                IOUtils.closeQuietly(fileInputStream, outputStream);
            }
            fromFile.delete();
            return true;
        }
        return false;
    }

    // Targets the computed Downloads path without checking that it exists; the intent comes from
    // AttachManagerInterface for the type found from the download URL. When no app resolves it, a
    // toast and a monitor event follow, and the "openInOtherApp" event is still tracked.
    private void openFileInOtherApp() {
        if (mCloudFileDetail == null || mCloudFileDetail.fileInfo == null) {
            showToastMessage(R.string.common_failed, 0);
            return;
        }
        EnumFileType enumFileType = AttachManagerInterface.getInstance().getFileType(this, mCloudFileDetail.fileInfo.downloadUrl);
        final String saveFileName = getSaveFileName();
        if (saveFileName.isEmpty()) {
            showToastMessage(R.string.common_failed, 0);
            return;
        }
        File downloadFile = getPublicDownloadFile(saveFileName);
        try {
            Intent intent = AttachManagerInterface.getInstance().getFileTypeIntent(this, enumFileType, downloadFile);
            if (intent.resolveActivity(SourcingBase.getInstance().getApplicationContext().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showToastMessage(R.string.download_no_app_can_open_file, 1);
                MonitorTrackInterface.getInstance().sendEvent("2024MC_OpenInOtherApp_Failed", new TrackMap());
            }
            if (mCloudFileDetail != null) {
                TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
                BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "openInOtherApp", trackMap);
            }
        } catch (Exception ex) {
            showToastMessage(R.string.common_failed, 1);
            if (mCloudFileDetail != null) {
                TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
                BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "openInOtherAppFailed", trackMap);
            }
        }
    }

    // Shares the computed Downloads file through a read-granted content URI from FileHelper; any
    // exception, including one from startActivity, shows a failure toast and tracks
    // "shareToOtherAppFailed".
    private void shareFileToOtherApp() {
        if (mCloudFileDetail == null || mCloudFileDetail.fileInfo == null) {
            showToastMessage(R.string.common_failed, 0);
            return;
        }
        String saveFileName = getSaveFileName();
        if (saveFileName.isEmpty()) {
            showToastMessage(R.string.common_failed, 0);
            return;
        }
        File downloadFile = getPublicDownloadFile(saveFileName);
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileHelper.getFileUri(SourcingBase.getInstance().getApplicationContext(), downloadFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(mCloudFileDetail.fileInfo.materialType.toLowerCase());
            intent.setType("*/*");
            if (mimeType != null) {
                intent.setType(mimeType);
            }
            startActivity(intent);
            if (mCloudFileDetail != null) {
                TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
                BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "shareToOtherApp", trackMap);
            }
        } catch (Exception ex) {
            showToastMessage(R.string.common_failed, 1);
            if (mCloudFileDetail != null) {
                TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
                BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "shareToOtherAppFailed", trackMap);
            }
        }
    }

    /**
     * persist the attachment to my space
     */
    private void saveFileToMySpace() {
        if (mCloudFileDetail == null || mCloudFileDetail.fileInfo == null) {
            return;
        }

        showDialogLoading();

        if (mCloudFileDetail != null) {
            TrackMap trackMap = new TrackMap("fileFormat", mCloudFileDetail.fileInfo.materialType);
            BusinessTrackInterface.getInstance().trackPageEvent(getPageInfo(), "saveToAliDrive", trackMap);
        }

        Task.Builder<BaseSaveResult> taskFactory = TaskFactory.forFragmentActivity(this, new AsyncContract<BaseSaveResult>() {

            @Override
            public BaseSaveResult doJob() throws Exception {
                return BizChatDocuments.getInstance().saveToPersonCloudDisk(mSelfAliId,
                        mCloudFileDetail.fileInfo.id, mCloudFileDetail.fileInfo.parentId);
            }

            @Override
            public void result(BaseSaveResult baseSaveResult) {
                dismissDialogLoading();
                if (baseSaveResult == null) {
                    showToastMessage(getResources().getString(R.string.common_error), 0);
                    BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "saveToAliDriveFailed");
                } else if (baseSaveResult.code == 3001) {
                    showToastMessage(getString(R.string.alicloud_driver_file_exist), 1);
                } else if (baseSaveResult.code == 200) {
                    BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "saveToAliDriveSuccess");
                    showToastMessage(getString(R.string.common_success), 1);
                } else {
                    BusinessTrackInterface.getInstance().trackPageAction(getPageInfo(), "saveToAliDriveFailed");
                    showToastMessage(getString(R.string.common_failed), 1);
                }
            }

            @Override
            public void error(Exception e) {
                dismissDialogLoading();
                showToastMessage(R.string.common_failed, 0);
            }
        });
        taskFactory.execute(ExecutorRegistry.getNetworkQueue());
    }

    // Called by the presenter when its request starts, and paired with dismissDialogLoading in
    // onFinishView and onErrorView.
    @Override
    public void onReadyView() {
        showDialogLoading();

    }

    // A usable result becomes the screen's detail and updates the title, the detail fragment and
    // the success tracking. A null detail or fileInfo finishes the screen with a failure toast and
    // an error track using placeholder type and message values.
    @Override
    public void onFinishView(@Nullable CloudFileDetail cloudFileDetail) {
        dismissDialogLoading();
        if (cloudFileDetail != null && cloudFileDetail.fileInfo != null) {
            mCloudFileDetail = cloudFileDetail;
            if (!TextUtils.isEmpty(cloudFileDetail.fileInfo.nodeName)) {
                setActivityNavTitle(cloudFileDetail.fileInfo.nodeName);
            }
            displayDetailFragment();
            String url = "";
            String materialType = "";
            url = cloudFileDetail.fileInfo.downloadUrl;
            materialType = cloudFileDetail.fileInfo.materialType;
            ImTrackUtils.filePreAndDownloadSuccessTrack("FilePreview", mFileId, mFileParentId, mMsgId, url, 0, materialType);
        } else {

            finishActivity();
            showToastMessage(R.string.common_failed, 0);
            ImTrackUtils.filePreAndDownloadErrorTrack("FilePreview", mFileId, mFileParentId, mMsgId,
                    "", 0, "unknow", "unknow");
        }
    }

    @Override
    public void onErrorView() {
        dismissDialogLoading();
    }

    // Reports whether the computed Downloads file exists; it is false when no detail is loaded or
    // no name can be built.
    public boolean fileExists() {
        if (mCloudFileDetail == null || mCloudFileDetail.fileInfo == null) {
            return false;
        }

        String saveFileName = getSaveFileName();
        if (TextUtils.isEmpty(saveFileName)) {
            return false;
        }

        File downloadFile = getPublicDownloadFile(saveFileName);
        if (downloadFile == null) {
            return false;
        }

        return downloadFile.exists();
    }

    // Public entry that runs the virus check before openFileInOtherApp.
    public void openInOtherApp(String virusLevel) {
        AttachManagerInterface.getInstance().checkFileVirus(this, virusLevel, openInOuterAppCallback);
    }

    // Does nothing until a detail is loaded. Otherwise it labels the download button with the file
    // size and switches between the open button plus share item when the Downloads file exists,
    // and the download button when it does not. That last branch may start the one automatic
    // download.
    public void refreshBottomLayout() {
        if (mCloudFileDetail != null && mCloudFileDetail.fileInfo != null) {
            mDownloadTextView.setText(
                    String.format(getString(R.string.alicloud_driver_preview_download).replace("{}", "(%s)"),
                            FileSizeUtil.formatFileSize(mCloudFileDetail.fileInfo.nodeSize)));
            String saveFileName = getSaveFileName();
            if (!saveFileName.isEmpty()) {
                File downloadFile = getPublicDownloadFile(saveFileName);
                if (downloadFile == null) {
                    finish();
                    showToastMessage(R.string.common_failed, 0);
                    return;
                }
                if (downloadFile.exists()) {
                    mDownloadView.setVisibility(View.GONE);
                    mOpenFileView.setVisibility(View.VISIBLE);
                    showShareMenuItem(true);
                    if (mDetailFragment != null) {
                        mDetailFragment.updatePreviewButton(true);
                    }
                } else {
                    mDownloadView.setVisibility(View.VISIBLE);
                    mOpenFileView.setVisibility(View.GONE);
                    showShareMenuItem(false);

                    // auto download only once
                    if (mAutoDownload) {
                        prepareToDownloadAttachment();
                        mAutoDownload = false;
                    }
                }

                // The save button is hidden when the screen was opened from a list or the disk is
                // not a company disk; nothing here makes it visible again.
                if (mFromList || !HermesBizUtil.isCompanyDisk(mPersonalDisk)) {
                    mSaveView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showShareMenuItem(boolean visible) {
        if (mShareMenuItem != null) {
            mShareMenuItem.setVisible(visible);
        }
    }

    // Built lazily once, with behavior tracking turned off, and shared by every track call on this
    // screen.
    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Alicloud_Detail");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
}
