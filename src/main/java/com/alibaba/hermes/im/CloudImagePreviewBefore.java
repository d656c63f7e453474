/*
 * Acts as a route step that intercepts cloud-file links and, for image types, opens the image
 * previewer itself instead of passing the request on. before checks the URI's materialType.
 * imagePreview first tries to build the preview from thumbnail and download URLs carried in the
 * query, and otherwise fetches the file detail on the network queue while a loading dialog is
 * shown. getProviders adds a cloud-drive action provider when an ali id and a name are known. The
 * dialog held in mDialog is shared between showDialogWorking and dismissDialogLoading.
 */
package com.alibaba.hermes.im;

import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ProgressBar;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.model.CloudDriveImageActionProvider;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.CloudFile;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.utils.AtmFileUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.util.ImUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import unnamed.AppInfoUtils;
import unnamed.ColorHelper;
import unnamed.DisplayMetricsUtil;
import unnamed.ExecutorRegistry;
import unnamed.RouteRequest;
import unnamed.ToastHelper;

public class CloudImagePreviewBefore implements Before {

    /**
     * Non-null while a loading dialog built here exists; dismissDialogLoading clears it so the
     * next show builds a new one.
     */
    private Dialog mDialog;

    /**
     * Falls back to a width of 1920 and a height of 1080 when there is no activity to measure.
     */
    public static Pair<Integer, Integer> getFullImageScreenSize(Activity activity) {
        if (activity != null) {
            int width = DisplayMetricsUtil.screenWidth(activity);
            int height = DisplayMetricsUtil.screenHeight(activity);
            return new Pair<>(width, height);
        } else {
            return new Pair<>(1920, 1080);
        }
    }

    @Override
    public void before(InvokeHandler handler, RouteRequest routeRequest) {
        String url = routeRequest.getUrl();
        Uri uri = Uri.parse(url);
        String materialType = uri != null ? uri.getQueryParameter("materialType") : null;
        // Image types are handled here and the chain is not continued; every other type goes on to
        // the next handler.
        if (AtmFileUtils.isImageType(materialType)) {
            imagePreview(routeRequest, uri);
        } else {
            handler.invokeNext(routeRequest);
        }
    }

    @VisibleForTesting
    public void imagePreview(RouteRequest routeRequest, Uri uri) {
        String currentAliId = uri.getQueryParameter("selfAliId");
        String rawFileId = uri.getQueryParameter("fileId");
        String fileParentId = uri.getQueryParameter("fileParentId");
        String diskType = uri.getQueryParameter("personalDisk");
        String md5 = uri.getQueryParameter("md5");

        try {
            String thumbnailParam = uri.getQueryParameter("thumbnailUrl");
            // getQueryParameter already decodes once, so URLDecoder decodes a second time. A URL
            // encoded twice in the link comes out plain, and any '+' becomes a space.
            String thumbnailUrl = thumbnailParam == null ? null : URLDecoder.decode(thumbnailParam, "UTF-8");

            String downloadParam = uri.getQueryParameter("downloadUrl");
            String downloadUrl = downloadParam == null ? null : URLDecoder.decode(downloadParam, "UTF-8");

            String materialType = uri.getQueryParameter("materialType");

            // Only an all-digit size is parsed: "2048" gives 2048, while "2kb" gives 0.
            long size = ImUtils.isDigitsOnly(uri.getQueryParameter("size")) ? Long.parseLong(uri.getQueryParameter("size")) : 0;

            String displayName = uri.getQueryParameter("displayName");

            Pair<Integer, Integer> screenSize = getFullImageScreenSize(routeRequest.getActivity());

            String fullImageUrl = HermesUtils.formatCloudOriginalImageUrl(downloadUrl, size);
            String previewUrl = HermesUtils.formatCloudPreviewImageUrl(thumbnailUrl, size, screenSize);

            // Both formatted URLs must be non-empty to preview straight from the link; otherwise,
            // or if decoding throws, the file detail is fetched below.
            if (!TextUtils.isEmpty(previewUrl) && !TextUtils.isEmpty(fullImageUrl)) {
                final CacheFile cacheFile = new CacheFile();

                cacheFile.setUri(previewUrl);
                cacheFile.setFullImageUrl(fullImageUrl);
                cacheFile.setFileType(materialType);
                cacheFile.setFileSize(size);
                cacheFile.setMd5(md5);

                ArrayList<CacheFile> files = new ArrayList<>();
                files.add(cacheFile);

                ArrayList<? extends ImageActionProvider> providers = getProviders(currentAliId, cacheFile, displayName);
                ImageRouteInterface.getInstance().previewImages(routeRequest.getContext(), files, providers, 0, false);
                return;
            }
        } catch (UnsupportedEncodingException ignored) {
        }

        FileNode node = new FileNode();

        // The lookup uses company authorization unless both ids are present and the disk type is
        // not a company disk; without both ids, the node is left empty.
        String authType = "company";
        if (TextUtils.isEmpty(rawFileId) || TextUtils.isEmpty(fileParentId)) {
            //do nothing
        } else {
            node.setId(rawFileId);
            node.setParentId(fileParentId);
            if (!HermesBizUtil.isCompanyDisk(diskType)) {
                authType = "personal";
            }
        }

        showDialogWorking(routeRequest.getActivity());

        String diskAuthType = authType;
        // getFileDetail runs on the network queue, tied to the activity. Success with file info
        // previews the file, while missing info or an error shows a server-error toast, and the
        // dialog is dismissed in every case.
        TaskFactory.forActivityJob(routeRequest.getActivity(), () -> BizChatDocuments.getInstance().getFileDetail(currentAliId, node, diskAuthType))
                .onSuccess(result -> {
                    if (result == null || result.fileInfo == null) {
                        ToastHelper.showToast(routeRequest.getContext(), R.string.severerror);
                    } else {
                        final CacheFile cacheFile = new CacheFile();

                        cacheFile.setUri(result.fileInfo.thumbnailUrl);
                        cacheFile.setFullImageUrl(result.fileInfo.downloadUrl);
                        cacheFile.setFileType(result.fileInfo.materialType);
                        cacheFile.setFileSize(((CloudFile) result.fileInfo).nodeSize);

                        ArrayList<CacheFile> files = new ArrayList<>();
                        files.add(cacheFile);

                        ArrayList<? extends ImageActionProvider> providers = getProviders(currentAliId, cacheFile, result.fileInfo.nodeName);
                        ImageRouteInterface.getInstance().previewImages(routeRequest.getContext(), files, providers, 0, false);
                    }
                })
                .onError(e -> {
                    ToastHelper.showToast(routeRequest.getContext(), R.string.severerror);
                })
                .onFinally(() -> {
                    dismissDialogLoading(routeRequest.getActivity());
                })
                .runOn(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * Returns null, meaning no extra actions, unless an ali id, a display name and a cache file
     * are all present. In that case it returns one CloudDriveImageActionProvider for that ali id
     * and passes the cache file and name to CloudDriveImageActionProvider.fillFileId.
     */
    @VisibleForTesting
    public ArrayList<? extends ImageActionProvider> getProviders(String aliId, CacheFile cacheFile, String displayName) {
        if (!TextUtils.isEmpty(aliId) && !TextUtils.isEmpty(displayName) && cacheFile != null) {
            final ImTarget target = ImTarget.create(aliId, null, null);

            ArrayList<ImageActionProvider> providers = new ArrayList<>(1);
            providers.add(new CloudDriveImageActionProvider(target));

            CloudDriveImageActionProvider.fillFileId(cacheFile, displayName);
            return providers;
        } else {
            return null;
        }

    }

    public void showDialogWorking(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog is built once with an orange-tinted progress bar; if it is already showing,
        // nothing more is done.
        if (mDialog == null) {
            mDialog = new Dialog(activity, R.style.LoadingCustomDialog);
            mDialog.setContentView(R.layout.layout_dialog_loading);
            ProgressBar progressBar = mDialog.findViewById(R.id.id_progress_dialog_loading);
            Drawable d = progressBar.getIndeterminateDrawable();
            int color = ContextCompat.getColor(activity, R.color.orange);
            d.setColorFilter(ColorHelper.getTintColor(color), PorterDuff.Mode.SRC_IN);
        } else if (mDialog.isShowing()) {
            return;
        }
        // A destroyed activity gets no dialog, and a RuntimeException from show is handed to
        // AppInfoUtils instead of propagating.
        if (!activity.isDestroyed()) {
            try {
                mDialog.show();
            } catch (RuntimeException e) {
                AppInfoUtils.handleException(e);
            }
        }
    }

    public void dismissDialogLoading(Activity activity) {
        // The dialog is dismissed and cleared even when the activity is already finishing.
        if (activity == null) {
            return;
        }
        // Exceptions from dismiss are swallowed, and mDialog is cleared in finally either way.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            mDialog = null;
        }
    }
}
