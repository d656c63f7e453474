package com.alibaba.intl.android.picture;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.activity.toolbox.tools.ImageDownloadLoadListener;
import android.alibaba.support.base.activity.toolbox.tools.ImageDownloadProgressListener;
import android.alibaba.support.imaging.model.MediaException;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.picture.loader.IImageLoader;
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams;
import com.alibaba.intl.android.picture.widget.LoadableGalleryImageView;
import com.alibaba.intl.core.compat.EnvironmentCompat;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import unnamed.ImageCacheUtils;
import unnamed.SubsamplingSwitch;
import unnamed.ToastHelper;

/**
 * The activity is its own click and long-click listener; the default onImageClicked and
 * onImageLongClicked hooks forward page taps to these handlers.
 */
@SuppressLint("NewApi")
public class ActGalleryBrowser extends ParentBaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Intent extra key for a Serializable ArrayList<CacheFile>; when it is absent, onCreate stops
     * after setContentView and no adapter is ever attached.
     */
    public static final String INTENT_CACHE_FILE_LIST = "CacheFileList";
    /**
     * Intent extra key for the starting page, default 0, which initControl passes to
     * setCurrentItem.
     */
    public static final String INTENT_PICTURE_INDEX = "PictureIndex";

    /**
     * Public Downloads directory, resolved once when the activity is constructed; only the pre-Q
     * branch of saveMyBitmap writes here.
     */
    private final File downloadPath = EnvironmentCompat
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    protected ViewPager pager;
    /**
     * Bound to the main looper, so runnables posted from loader and download callbacks run on the
     * UI thread whichever thread posts them; onDestroy removes every callback still queued here.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * When non-empty it is handed to each preview view, and the value "chat_message_big" switches
     * instantiateItem to the path that re-caches previews and paints a white background.
     */
    protected String mFromBizModule;
    /**
     * Stays null until onCreate reads the extra; getPagerCount treats null as zero pages, but
     * getCurrentCacheFile and saveImage index into it directly.
     */
    protected ArrayList<CacheFile> mCacheFiles = null;
    protected int index = 0;
    /**
     * Position of the most recently instantiated page, which can be a neighbour of the visible one
     * because ViewPager also builds off-screen pages.
     */
    protected int currentPosition = 0;
    /**
     * Cleared in RequestTask.onPreExecute and set again at the end of onPostExecute, whatever the
     * result, so it is false only while a save task is pending.
     */
    public boolean saveImageFinishFlag = true;
    /**
     * Shared by all pages so that only one full-image download runs at a time; onLoad, onFail and
     * an IOException reset it at once, and onEnd resets it one second later.
     */
    protected boolean mIndownloadingProgress = false;

    /**
     * Builds page views for the ViewPager, recycles them through a pool and tracks per position
     * whether the full image is the source.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        /**
         * Bottom navigation-bar inset captured by the first insets callback on SDK 35 and later;
         * while it is still 0, each new page installs its own listener instead of reusing the
         * value.
         */
        private int mBottom = 0;
        /**
         * Views handed back by destroyItem; they are added at the end and taken from the front, so
         * the oldest released view is reused first. Created lazily on the first destroy.
         */
        private LinkedList<View> mCachedItemViewList;
        /**
         * Positions whose page should load the full image URL instead of a preview; set in
         * instantiateItem when a CacheFile has only a full URL, and read with a default of false.
         */
        private SparseBooleanArray mFullImageLoadState;
        private LayoutInflater inflater;

        public ImagePagerAdapter() {
            inflater = getLayoutInflater();
            mFullImageLoadState = new SparseBooleanArray();
        }

        /**
         * Decodes the whole file at full resolution and passes it to the white-background
         * composer; returns null for an empty path or when BitmapFactory cannot decode the file.
         */
        private Bitmap drawBackgroundBitmap(String file) {
            if (TextUtils.isEmpty(file)) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            return drawBackgroundBitmapWithbitmap(BitmapFactory.decodeFile(file, options));
        }

        /**
         * Makes a bitmap of the same size and config, fills it white and draws the source at the
         * origin, so transparent pixels come out white. Null input gives null, and every caller
         * then falls back to the undecorated bitmap.
         */
        final Bitmap drawBackgroundBitmapWithbitmap(Bitmap srcBitmap) {
            if (srcBitmap == null) {
                return null;
            }
            Bitmap bitmap =
                Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);

            // white background behind transparent areas
            canvas.drawColor(Color.WHITE);

            canvas.drawBitmap(srcBitmap, 0, 0, null);
            return bitmap;
        }

        /**
         * Checks the lowercased suffix after the last dot of the file id, which instantiateItem
         * fills from CacheFile.getMd5. An empty id or one with no dot counts as supported; "a.PNG"
         * gives "png" and true, while "a.webp" gives false.
         */
        private boolean isSupportImageExtension(String fileId) {
            if (TextUtils.isEmpty(fileId)) {
                return true;
            }

            int index = fileId.lastIndexOf(".");
            if (index == -1) {
                return true;
            }

            String fileSuffix = fileId.substring(index + 1).toLowerCase(Locale.ROOT);
            return "jpg".equals(fileSuffix)
                || "jpeg".equals(fileSuffix)
                || "png".equals(fileSuffix)
                || "gif".equals(fileSuffix);
        }

        /**
         * Decides whether a full-image tap downloads to a file for the subsampling view (true) or
         * loads through the preview view (false). The subclass hook wins first, an unsupported
         * extension rules it out, and otherwise the switch must be on and the preview's required
         * size must exceed 4,000,000 pixels or carry the -2 marker. For example 3000 x 2000 =
         * 6,000,000 gives true, while 1920 x 1080 = 2,073,600 gives false.
         */
        final boolean needUseSubsamplingScalImage(final ViewHolder viewHolder) {
            if (shouldUseDownloadedFullImageFile(viewHolder.position)) {
                return true;
            }
            if (!isSupportImageExtension(viewHolder.fileId)) {
                return false;
            }

            // These are the size hints set in instantiateItem from the CacheFile or from decoded
            // file bounds, so a page that set no hints compares whatever the view holds by
            // default.
            float height = viewHolder.mPreviewImg.getMaxRequiredHeight();
            float width = viewHolder.mPreviewImg.getMaxRequiredWidth();
            return SubsamplingSwitch.isEnabled()
                && ((width * height) > 4000 * 1000
                || width == PHENIX_IMAGE_NOT_DEFINED_W_H
                || height == PHENIX_IMAGE_NOT_DEFINED_W_H);
        }

        /**
         * Returning POSITION_NONE makes ViewPager destroy and rebuild every page on
         * notifyDataSetChanged; deleteCurrentCacheFile depends on this so that pages after a
         * removed entry rebind to the shifted list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * No adapter state is saved or restored; pages are always rebuilt from mCacheFiles.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * PagerAdapter's ViewGroup overloads forward to these deprecated View overloads, so
         * leaving them empty turns the super call in finishUpdate(ViewGroup) below into a no-op.
         */
        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        /**
         * Takes a pooled view or inflates a new one, resets it, picks the image source for this
         * position, starts loading unless the image was set locally, wires the click hooks and
         * adds the view to the pager.
         */
        @Override
        public Object instantiateItem(View container, final int position) {
            currentPosition = position;
            View itemView;
            final ViewHolder viewHolder;
            // A recycled view still carries its ViewHolder as its tag, so only the data fields
            // need rebinding.
            if (mCachedItemViewList != null && mCachedItemViewList.size() > 0) {
                itemView = mCachedItemViewList.pollFirst();
                viewHolder = (ViewHolder) itemView.getTag();
            } else {
                // Inflated with attachToRoot false because the view is added to the pager
                // explicitly at the end of this method.
                itemView = inflater.inflate(getLayoutRes(), (ViewGroup) container, false);
                viewHolder = new ViewHolder();

                viewHolder.mPreviewImg = itemView.findViewById(R.id.image);
                viewHolder.scaleImageView = itemView.findViewById(R.id.scaleImage);
                viewHolder.mImageLoadingText = itemView.findViewById(R.id.image_loading_text);
                viewHolder.mFullTextView = itemView.findViewById(R.id.full_image);
                viewHolder.mTvImageSize = itemView.findViewById(R.id.tv_pic_size);
                itemView.setTag(viewHolder);
            }

            // On SDK 35 and later, the parent of the size label is padded by the navigation-bar
            // inset so the label stays above the system bar.
            if (Build.VERSION.SDK_INT >= 35) {
                // An inset of 0 leaves mBottom at 0, so in that case every new page keeps
                // installing its own listener.
                if (mBottom == 0) {
                    ViewCompat.setOnApplyWindowInsetsListener(itemView, new OnApplyWindowInsetsListener() {
                        @NonNull
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(
                            @androidx.annotation.NonNull View v,
                            @androidx.annotation.NonNull WindowInsetsCompat insets) {
                            int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                            mBottom = bottom;
                            if (viewHolder.mTvImageSize != null) {
                                ((View)viewHolder.mTvImageSize.getParent()).setPadding(0, 0, 0, bottom);
                            }
                            return insets;
                        }
                    });
                } else {
                    // The inset is already known, so the padding is applied directly without
                    // waiting for an insets dispatch.
                    if (viewHolder.mTvImageSize != null) {
                        ((View)viewHolder.mTvImageSize.getParent()).setPadding(0, 0, 0, mBottom);
                    }
                }
            }

            CacheFile imageData;
            // Clears everything a recycled view may still show for its previous position: image,
            // full-image button, size label, scale view, full URL and size.
            viewHolder.mPreviewImg.setImageDrawable(null);
            viewHolder.mPreviewImg.setImageBitmap(null);
            viewHolder.mPreviewImg.setKeepScale(true);
            if (!TextUtils.isEmpty(mFromBizModule)) {
                viewHolder.mPreviewImg.setBizModule(mFromBizModule);
            }
            viewHolder.mPreviewImg.setPageUrl("ActGalleryBrowser");
            viewHolder.mFullTextView.setVisibility(View.GONE);
            if (viewHolder.mTvImageSize != null) {
                viewHolder.mTvImageSize.setVisibility(View.GONE);
            }
            // Kept on the holder so shouldUseDownloadedFullImageFile and the download path can
            // refer to this page later.
            viewHolder.position = position;
            viewHolder.fullImageUrl = null;
            viewHolder.imageSize = 0;
            viewHolder.scaleImageView.setVisibility(View.GONE);
            viewHolder.mPreviewImg.setVisibility(View.VISIBLE);

            boolean local = false;
            String requestUri = null;
            String previewImageCache;
            int maxRequiredWidth = 0;
            int maxRequiredHeight = 0;
            final boolean fullFile;
            String fullFileUrl = null;
            // A list element that is not a CacheFile yields null, and the page is added with a
            // blank image and no listeners.
            imageData = getCurrentCacheFile(position);
            if (imageData == null) {
                ((ViewPager) container).addView(itemView, 0);
                return itemView;
            }
            viewHolder.previewImageUrl = imageData.getUri();
            viewHolder.fileId = imageData.getMd5();
            // True when an earlier instantiation of this position found only a full URL, as set in
            // the branch further down.
            fullFile = mFullImageLoadState.get(position, false);
            // In preview mode, a full URL means the page may offer the original image; the size is
            // recorded for labels and the progress threshold, and the cache check runs
            // asynchronously.
            if (!fullFile) {
                fullFileUrl = imageData.getFullImageUrl();
                if (!TextUtils.isEmpty(fullFileUrl)) {
                    viewHolder.fullImageUrl = fullFileUrl;
                    viewHolder.imageSize = imageData.getFileSize();
                    checkFullImageButtonShow(viewHolder);
                }
            } else {
                // In full mode the original is already the source, so only its size label is
                // shown, and only when the size is known.
                if (imageData.getFileSize() != 0) {
                    viewHolder.mTvImageSize.setVisibility(View.VISIBLE);
                    viewHolder.mTvImageSize.setText(getFormatImageSize(imageData.getFileSize()));
                }
            }

            // The Integer position tag is what saveImage looks up with findViewWithTag(picId).
            viewHolder.mPreviewImg.setTag(position);

            // The preview cache is looked up only when the preview URI is not an existing
            // non-empty local file; local files get "" so the cached-preview branch below is
            // skipped.
            if (!isLocalFiles(viewHolder.previewImageUrl)) {
                previewImageCache = ImageCacheUtils.findCachedImagePath(viewHolder.previewImageUrl,
                    viewHolder.fileId, "preview");
            } else {
                previewImageCache = "";
            }
            // Dimensions whose product exceeds 16,000,000 are replaced with 4000 x 4000; for
            // example 5000 x 4000 = 20,000,000 is capped, while exactly 4000 x 4000 is kept.
            maxRequiredHeight = imageData.getHeight();
            maxRequiredWidth = imageData.getWidth();
            if (maxRequiredHeight * maxRequiredWidth > 4000 * 4000) {
                maxRequiredHeight = 4000;
                maxRequiredWidth = 4000;
            }
            // Source priority: full URL in full mode, then local path, then cached preview decoded
            // here, then the preview URI, then an asset, then a full URL alone (which switches the
            // position to full mode), and finally the plain URI even if empty.
            if (fullFile && !TextUtils.isEmpty(imageData.getFullImageUrl())) {
                requestUri = imageData.getFullImageUrl();
                // Size hints are set only when the CacheFile reports positive dimensions, using
                // the capped values.
                if (imageData.getWidth() > 0 && imageData.getHeight() > 0) {
                    viewHolder.mPreviewImg.setMaxRequiredHeight(maxRequiredHeight);
                    viewHolder.mPreviewImg.setMaxRequiredWidth(maxRequiredWidth);
                }

            } else if (!TextUtils.isEmpty(imageData.getLocalPath())) {
                // When the local file exists, only its bounds are decoded (inJustDecodeBounds),
                // which gives the pixel size for the hints without allocating a bitmap.
                File file = new File(imageData.getLocalPath());
                requestUri = imageData.getLocalPath();
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    viewHolder.mPreviewImg.setMaxRequiredWidth(options.outWidth);
                    viewHolder.mPreviewImg.setMaxRequiredHeight(options.outHeight);
                }
            } else if (!TextUtils.isEmpty(previewImageCache)) {
                // The cached preview is decoded on the UI thread and shown at once; local is set
                // so no loader request follows, and the load is tracked as a cache hit.
                local = true;
                long startLoadTime = System.currentTimeMillis();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(previewImageCache, options);
                Bitmap backgroundBitmap = drawBackgroundBitmapWithbitmap(bitmap);
                if (backgroundBitmap != null) {
                    viewHolder.mPreviewImg.setImageBitmap(backgroundBitmap);
                } else {
                    viewHolder.mPreviewImg.setImageBitmap(bitmap);
                }
                trackSuccess("image", System.currentTimeMillis() - startLoadTime, imageData.getMd5(), true);
                requestUri = previewImageCache;
            } else if (!TextUtils.isEmpty(imageData.getUri())) {
                requestUri = imageData.getUri();
                // Known CacheFile dimensions are used as hints; without them, bounds are read only
                // if the URI happens to name an existing file.
                if (maxRequiredWidth > 0 && maxRequiredHeight > 0) {
                    viewHolder.mPreviewImg.setMaxRequiredHeight(maxRequiredHeight);
                    viewHolder.mPreviewImg.setMaxRequiredWidth(maxRequiredWidth);
                } else {
                    File file = new File(imageData.getUri());
                    if (file.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        viewHolder.mPreviewImg.setMaxRequiredWidth(options.outWidth);
                        viewHolder.mPreviewImg.setMaxRequiredHeight(options.outHeight);
                    }
                }
            } else if (!TextUtils.isEmpty(imageData.getAssetPath())) {
                // Assets are drawn directly by ScrawlerManager and local is set, so requestUri
                // stays null and the click hooks receive null.
                ScrawlerManager.load(imageData.getAssetPath(), viewHolder.mPreviewImg);
                local = true;
            } else if (!TextUtils.isEmpty(imageData.getFullImageUrl())) {
                // Only a full URL exists, so it is loaded with the capped hints and the position
                // is marked full mode; later instantiations of this page take the first branch and
                // show the size label.
                requestUri = imageData.getFullImageUrl();
                viewHolder.mPreviewImg.setMaxRequiredHeight(maxRequiredHeight);
                viewHolder.mPreviewImg.setMaxRequiredWidth(maxRequiredWidth);
                mFullImageLoadState.put(position, true);
            } else {
                requestUri = imageData.getUri();
            }

            // Subclass hook to adjust the request size once the source is chosen and before
            // loading starts; it does nothing here.
            applyPreviewRequestSize(viewHolder.mPreviewImg, position, requestUri);
            final String finalRequestURI = requestUri;
            LoadableGalleryImageView iv = viewHolder.mPreviewImg;
            // Nothing was drawn locally, so the chosen URI is loaded through the view's loader.
            if (!local) {
                // The percentage text is attached only when the recorded size exceeds 2 MiB
                // (2,097,152 bytes); imageSize is non-zero only in preview mode with a full URL,
                // so other pages never show it.
                if (viewHolder.imageSize > 2 * 1024 * 1024) {
                    viewHolder.mPreviewImg.setProgressListener(
                        new ImageLoaderProgressListener(ActGalleryBrowser.this, viewHolder.mImageLoadingText));
                }
                // For this module a remote image is fetched, saved back to the preview cache off
                // the UI thread and shown over white, so a later visit takes the cached-preview
                // branch; a local file is shown in the subsampling view instead.
                if ("chat_message_big".equals(mFromBizModule)) {
                    long startLoadTime = SystemClock.elapsedRealtime();
                    if (!isLocalFiles(finalRequestURI)) {
                        viewHolder.mPreviewImg.load(finalRequestURI, new IImageLoader.FetchedListener() {
                            @Override
                            public void onFailed(BasicImageLoaderParams basicImageLoaderParams, String s, Throwable throwable) {
                                trackError("image", s, imageData.getMd5());
                            }

                            @Override
                            public void onSuccess(BasicImageLoaderParams basicImageLoaderParams, final Bitmap bitmap) {
                                TaskFactory.forFragmentActivityJob(ActGalleryBrowser.this, new Job<Bitmap>() {
                                    @Override
                                    public Bitmap doJob() throws Exception {
                                        // The cost runs from just before the load call to when the
                                        // background job starts, so it includes time spent in the
                                        // task queue.
                                        long currentTimeMillis = SystemClock.elapsedRealtime() - startLoadTime;
                                        ImageCacheUtils.saveBitmapToCache(bitmap, finalRequestURI, imageData.getMd5(), "preview");
                                        trackSuccess("image", currentTimeMillis, imageData.getMd5(), false);
                                        Bitmap result = drawBackgroundBitmapWithbitmap(bitmap);
                                        if (result != null) {
                                            return result;
                                        }
                                        return bitmap;
                                    }
                                }).success(new Success<Bitmap>() {
                                    @Override
                                    public void result(Bitmap result) {
                                        viewHolder.mPreviewImg.setImageBitmap(null);
                                        viewHolder.mPreviewImg.setImageBitmap(result);
                                    }
                                }).error(new android.nirvana.core.async.contracts.Error() {
                                    @Override
                                    public void error(Exception e) {
                                        trackError("image", e.toString(), imageData.getMd5());
                                    }
                                }).execute();
                            }
                        });
                    } else {
                        // The bitmap is still set on the hidden preview view, and saveImage reads
                        // its drawable from that position-tagged view.
                        viewHolder.mPreviewImg.setVisibility(View.GONE);
                        viewHolder.mFullTextView.setVisibility(View.GONE);

                        trackSuccess("cacheLoadImageNew", SystemClock.elapsedRealtime() - startLoadTime, viewHolder.fileId, true);

                        Bitmap bitmap = drawBackgroundBitmap(finalRequestURI);
                        if (bitmap != null) {
                            viewHolder.mPreviewImg.setImageBitmap(bitmap);
                            ImageSource imageSource = ImageSource.bitmap(bitmap);
                            viewHolder.scaleImageView.setImage(imageSource);
                        } else {
                            // An undecodable file is handed to the scale view as a URI so the
                            // library can try to decode it itself.
                            ImageSource imageSource = ImageSource.uri(finalRequestURI);
                            viewHolder.scaleImageView.setImage(imageSource);
                        }
                        viewHolder.scaleImageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.mPreviewImg.load(finalRequestURI);
                }
            }
            // Both the preview and the scale view route taps to the overridable hooks with this
            // page's position and URI, which can be null for asset pages.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(iv, position, finalRequestURI);
                }
            });
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onImageLongClicked(iv, position, finalRequestURI);
                    return true;
                }
            });

            viewHolder.scaleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(iv, position, finalRequestURI);
                }
            });
            viewHolder.scaleImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onImageLongClicked(iv, position, finalRequestURI);
                    return true;
                }
            });
            ((ViewPager) container).addView(itemView, 0);
            return itemView;
        }

        /**
         * A background job reports whether the full image is already available: in
         * ScrawlerManager's disk cache, as an "original" file from ImageCacheUtils, or as a local
         * file path. On the UI thread a hit shows the size label and then either loads the full
         * URL into the preview or, when an original file exists, shows that file in the scale
         * view; a miss or a job error shows the full-image button.
         */
        private void checkFullImageButtonShow(final ViewHolder viewHolder) {
            TaskFactory.forFragmentActivityJob(ActGalleryBrowser.this, new Job<Boolean>() {
                @Override
                public Boolean doJob() throws Exception {
                    boolean isCacheImage = false;
                    if (ScrawlerManager.hasBitmapDiskCached(viewHolder.fullImageUrl)) {
                        isCacheImage = true;
                    } else {
                        String previewImagePath = getOriginalImageCache(viewHolder.previewImageUrl, viewHolder.fileId);
                        if (!TextUtils.isEmpty(previewImagePath) || isLocalFiles(viewHolder.fullImageUrl)) {
                            isCacheImage = true;
                        }
                    }
                    return isCacheImage;
                }
            }).success(new Success<Boolean>() {
                @Override
                public void result(Boolean flag) {
                    // Looked up again on the UI thread because the job returns only a boolean.
                    String previewImagePath = getOriginalImageCache(viewHolder.previewImageUrl, viewHolder.fileId);
                    boolean hasCompletedPreview = !TextUtils.isEmpty(previewImagePath);
                    final long completedPreviewStartTime = System.currentTimeMillis();
                    if (flag) {
                        setImageSizeText(viewHolder);
                        if (!hasCompletedPreview) {
                            // A local full file hides the button; the preview keeps the source
                            // chosen in instantiateItem.
                            if (isLocalFiles(viewHolder.fullImageUrl)) {
                                viewHolder.mFullTextView.setVisibility(View.GONE);
                            } else {
                                viewHolder.mPreviewImg.load(viewHolder.fullImageUrl, new IImageLoader.FetchedListener() {
                                    @Override
                                    public void onFailed(BasicImageLoaderParams basicImageLoaderParams, String s, Throwable throwable) {
                                        trackError("cacheLoadOriginImage", s, viewHolder.fileId);
                                    }

                                    @Override
                                    public void onSuccess(BasicImageLoaderParams basicImageLoaderParams,
                                        Bitmap bitmap) {
                                        trackSuccess("cacheLoadOriginImage",
                                            System.currentTimeMillis() - completedPreviewStartTime,
                                            viewHolder.fileId, true);
                                    }
                                });
                            }
                        } else {
                            // The preview URL is loaded again with empty callbacks while the
                            // downloaded original is shown in the scale view.
                            viewHolder.mPreviewImg.load(viewHolder.previewImageUrl, new IImageLoader.FetchedListener() {
                                @Override
                                public void onFailed(
                                    BasicImageLoaderParams basicImageLoaderParams,
                                    String s, Throwable throwable) {
                                }

                                @Override
                                public void onSuccess(BasicImageLoaderParams basicImageLoaderParams, Bitmap bitmap) {
                                }
                            });
                            viewHolder.mFullTextView.setVisibility(View.GONE);
                            long currentTimeMillis = System.currentTimeMillis() - completedPreviewStartTime;
                            trackSuccess("cacheLoadOriginImageNew", currentTimeMillis,
                                viewHolder.fileId, true);

                            displayDownloadedFullImage(viewHolder, previewImagePath);

                            // The preview stays visible for one second after the scale view
                            // appears and is then hidden; onDestroy removes the runnable if it has
                            // not run yet.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.mPreviewImg.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    } else {
                        showFullImageButton(viewHolder);
                        viewHolder.mTvImageSize.setVisibility(View.GONE);
                    }
                }
            }).error(new android.nirvana.core.async.contracts.Error() {
                @Override
                public void error(Exception e) {
                    showFullImageButton(viewHolder);
                }
            }).execute();
        }

        /**
         * When the subclass hook is true the scale view reads the file by URI; otherwise the file
         * is decoded whole over white and set on both views, with a URI fallback if decoding
         * fails. Either way the scale view is made visible.
         */
        private void displayDownloadedFullImage(ViewHolder viewHolder, String path) {
            if (shouldUseDownloadedFullImageFile(viewHolder.position)) {
                viewHolder.scaleImageView.setImage(ImageSource.uri(path));
            } else {
                Bitmap bitmap = drawBackgroundBitmap(path);
                if (bitmap != null) {
                    viewHolder.mPreviewImg.setImageBitmap(bitmap);
                    ImageSource imageSource = ImageSource.bitmap(bitmap);
                    viewHolder.scaleImageView.setImage(imageSource);
                } else {
                    ImageSource imageSource = ImageSource.uri(path);
                    viewHolder.scaleImageView.setImage(imageSource);
                }
            }
            viewHolder.scaleImageView.setVisibility(View.VISIBLE);
        }

        /**
         * Downloads the full image under the same "original" file name that getOriginalImageCache
         * looks up, so once the download succeeds, checkFullImageButtonShow finds the file when
         * the page is rebuilt. It does nothing while another download is in progress.
         */
        final void downloadBigImageIfNeed(final ViewHolder viewHolder) {
            try {
                if (!mIndownloadingProgress) {
                    String angetImageName = ImageCacheUtils.buildFileName(viewHolder.previewImageUrl, viewHolder.fileId,
                        "original");
                    // The flag is set before the download call so repeated taps on any page are
                    // ignored until a callback or the catch block resets it.
                    mIndownloadingProgress = true;
                    final long downloadStartTime = System.currentTimeMillis();
                    ImageCacheUtils.downloadImage(viewHolder.fullImageUrl, angetImageName,
                        new ImageDownloadProgressListener() {

                            StringBuilder mStringBuilder = null;

                            @Override
                            public void onStart() {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any "{}" placeholder is removed from the resource text
                                        // before it is shown.
                                        String current = getString(R.string.alicloud_driver_preview_downloading)
                                                .replace("{}", "");
                                        viewHolder.mFullTextView.setText(current);
                                    }
                                });
                            }

                            @Override
                            public void onEnd() {
                                // The text is set directly here, not through mHandler; the flag is
                                // cleared and the button hidden one second later.
                                if (isDestroyed()) {
                                    return;
                                }
                                viewHolder.mFullTextView
                                        .setText(R.string.common_navigationbar_done);
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        mIndownloadingProgress = false;
                                        viewHolder.mFullTextView.setVisibility(View.GONE);
                                        setImageSizeText(viewHolder);
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onProgress(final float progress) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        // One builder per listener is reused; progress 0.4567
                                        // formats as "45.7%", and the text is changed only when it
                                        // differs from what is shown.
                                        if (mStringBuilder == null) {
                                            mStringBuilder = new StringBuilder(12);
                                        }
                                        mStringBuilder.setLength(0);
                                        mStringBuilder.append(String.format("%.1f%%", 100 * progress));
                                        if (!TextUtils.equals(mStringBuilder, viewHolder.mFullTextView.getText())) {
                                            viewHolder.mFullTextView.setText(mStringBuilder);
                                        }
                                    }
                                });
                            }
                        }, new ImageDownloadLoadListener() {

                            @Override
                            public void onLoad(String filename) {
                                // Clears the flag, hides the button, shows the size, tracks the
                                // time, displays the file and hides the preview one second later.
                                mIndownloadingProgress = false;
                                viewHolder.mFullTextView.setVisibility(View.GONE);
                                setImageSizeText(viewHolder);
                                long currentTimeMillis = System.currentTimeMillis() - downloadStartTime;
                                trackSuccess("clickOnLoadOriginImageNew", currentTimeMillis,
                                    viewHolder.fileId, false);

                                displayDownloadedFullImage(viewHolder, filename);

                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        viewHolder.mPreviewImg.setVisibility(View.GONE);
                                    }
                                }, 1000);

                            }

                            @Override
                            public void onFail(String error) {
                                // Only the flag and tracking are handled, so the button stays
                                // visible with its last text and can be tapped again.
                                mIndownloadingProgress = false;
                                trackError("clickOnLoadOriginImageNew", error, viewHolder.fileId);
                            }
                        });
                }
            } catch (IOException e) {
                // An IOException thrown while starting the download resets the flag here so a
                // later tap can retry.
                mIndownloadingProgress = false;
                trackError("clickOnLoadOriginImageNew", e.toString(), viewHolder.fileId);
            }
        }

        /**
         * After each pager update pass, the title update is posted to myHandler, so it reads the
         * pager's current item in a later message.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePageAndSpace(getCount());
                }
            });
        }

        /**
         * Delegates to getPagerCount, so removals done through deleteCurrentCacheFile change the
         * page count.
         */
        @Override
        public int getCount() {
            return getPagerCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Removed views go into the pool with no size limit and are rebound on their next use.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
            if (mCachedItemViewList == null) {
                mCachedItemViewList = new LinkedList<View>();
            }
            mCachedItemViewList.addLast(view);
        }

        /**
         * Overridable page layout; it must provide the ids image, scaleImage, image_loading_text
         * and full_image, while tv_pic_size is null-checked in some places only.
         */
        public int getLayoutRes() {
            return R.layout.layout_item_pager_image;
        }

        /**
         * Resolves the cached file for the "original" name built from the preview URI and file id;
         * callers treat an empty result as not yet downloaded.
         */
        private String getOriginalImageCache(String imageUri, String fileId) {
            return ImageCacheUtils.getCachedFilePath(
                ImageCacheUtils.buildFileName(imageUri, fileId, "original"));
        }

        /**
         * Labels the button "original image", adding the size when it is known. A tap takes the
         * file-download path when needUseSubsamplingScalImage is true; otherwise the full URL is
         * loaded into the preview view with a percentage shown on the button.
         */
        private void showFullImageButton(final ViewHolder viewHolder) {
            long length = viewHolder.imageSize;
            if (length == 0) {
                viewHolder.mFullTextView.setText(getString(R.string.image_original_image));
            } else {
                viewHolder.mFullTextView.setText(getFormatImageSize(length));
            }
            viewHolder.mFullTextView.setVisibility(View.VISIBLE);
            viewHolder.mFullTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (needUseSubsamplingScalImage(viewHolder)) {
                        downloadBigImageIfNeed(viewHolder);
                    } else {
                        viewHolder.mPreviewImg.setProgressListener(
                            new IImageLoader.ImageLoaderProgressListener() {
                                StringBuilder mStringBuilder = null;

                                @Override
                                public void onProgressChanged(String url, float progress) {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // Exact progress 1 shows the done text, then hides the button
                                    // and shows the size after one second; other values are
                                    // truncated, so 0.999 shows "99%".
                                    if (progress == 1) {
                                        viewHolder.mFullTextView
                                            .setText(R.string.common_navigationbar_done);
                                        mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (isDestroyed()) {
                                                    return;
                                                }
                                                viewHolder.mFullTextView.setVisibility(View.GONE);
                                                setImageSizeText(viewHolder);
                                            }
                                        }, 1000);
                                    } else {
                                        viewHolder.mFullTextView.setVisibility(View.VISIBLE);
                                        if (mStringBuilder == null) {
                                            mStringBuilder = new StringBuilder(12);
                                        }
                                        mStringBuilder.setLength(0);
                                        mStringBuilder.append((int) (100 * progress)).append("%");
                                        viewHolder.mFullTextView.setText(mStringBuilder);
                                    }
                                }

                            });
                        final long startTime = System.currentTimeMillis();
                        viewHolder.mPreviewImg.load(viewHolder.fullImageUrl, new IImageLoader.FetchedListener() {

                            @Override
                            public void onFailed(
                                BasicImageLoaderParams basicImageLoaderParams,
                                String s, Throwable throwable) {
                                trackError("clickOnLoadOriginImage", s, viewHolder.fileId);
                            }

                            @Override
                            public void onSuccess(BasicImageLoaderParams basicImageLoaderParams,
                                Bitmap bitmap) {
                                // The full image replaces the preview over a white background and
                                // the load time is tracked as a network load.
                                viewHolder.mFullTextView.setVisibility(View.GONE);
                                Bitmap bitmap2 = drawBackgroundBitmapWithbitmap(bitmap);
                                if (bitmap2 != null) {
                                    viewHolder.mPreviewImg.setImageBitmap(bitmap2);
                                } else {
                                    viewHolder.mPreviewImg.setImageBitmap(bitmap);
                                }
                                long currentTimeMillis = System.currentTimeMillis() - startTime;
                                trackSuccess("clickOnLoadOriginImage", currentTimeMillis,
                                    viewHolder.fileId, false);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Appends a short human-readable size in parentheses to the "original image" label, using
         * the activity as the context for Formatter.
         */
        private String getFormatImageSize(long imageSize) {
            return getString(R.string.image_original_image) + "("
                + Formatter.formatShortFileSize(ActGalleryBrowser.this, imageSize) + ")";
        }

        /**
         * True only for a path that names an existing file with non-zero length, so remote URLs
         * and empty files give false; the check touches the disk on whichever thread calls it.
         */
        private boolean isLocalFiles(String path) {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            File file = new File(path);
            return file.exists() && file.length() > 0;
        }

        /**
         * Does nothing when the size is 0; otherwise shows the formatted size label.
         */
        public void setImageSizeText(ViewHolder viewHolder) {
            if (viewHolder.imageSize == 0) {
                return;
            }
            viewHolder.mTvImageSize.setVisibility(View.VISIBLE);
            viewHolder.mTvImageSize.setText(getFormatImageSize(viewHolder.imageSize));
        }
    }

    /**
     * Stored as each item view's tag; its fields are rebound on every instantiateItem. The private
     * constructor limits creation to code inside ActGalleryBrowser.
     */
    public static class ViewHolder {
        public TextView mFullTextView;
        public TextView mImageLoadingText;
        public LoadableGalleryImageView mPreviewImg;
        public SubsamplingScaleImageView scaleImageView;

        public int position;
        public String previewImageUrl;
        public String fileId;
        public String fullImageUrl;
        public long imageSize;
        /**
         * Stays null when the layout has no tv_pic_size view.
         */
        TextView mTvImageSize;

        private ViewHolder() {
        }
    }

    /**
     * Compared with the preview view's required width and height in needUseSubsamplingScalImage;
     * either dimension equal to -2 selects the subsampling path.
     */
    public static final int PHENIX_IMAGE_NOT_DEFINED_W_H = -2;

    protected ImagePagerAdapter mImagePagerAdapter;

    public int getPagerCount() {
        return mCacheFiles != null ? mCacheFiles.size() : 0;
    }

    /**
     * The index must lie in [0, size) and the list must be non-null, since ArrayList.get throws
     * otherwise. Because the list comes from an unchecked cast of the Intent extra, a
     * non-CacheFile element gives null.
     */
    public CacheFile getCurrentCacheFile(int index) {
        Object obj = mCacheFiles.get(index);
        if (obj instanceof CacheFile) {
            return (CacheFile) obj;
        } else {
            return null;
        }
    }

    /**
     * Runs only after onCreate has a non-null list; it attaches the adapter, jumps to the start
     * index and, when the layout has that divider, makes it open the scrawler screen.
     */
    @CallSuper
    public void initControl() {
        pager = (ViewPager) findViewById(R.id.pager);
        mImagePagerAdapter = buildAdapter();
        pager.setAdapter(mImagePagerAdapter);
        pager.setCurrentItem(index);

        View divider = findViewById(R.id.id_divider_1);
        if(divider != null) {
            divider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOpenScrawler();
                }
            });
        }
    }

    /**
     * Factory for the adapter so subclasses can return their own ImagePagerAdapter subclass.
     */
    public ImagePagerAdapter buildAdapter() {
        return new ImagePagerAdapter();
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    /**
     * Passes the entry at the pager's current item as the "CacheFile" extra, and does nothing when
     * that element is not a CacheFile.
     */
    public void onOpenScrawler(){
        int cur = pager.getCurrentItem();
        CacheFile file = getCurrentCacheFile(cur);
        if(file == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ActScrawler.class);
        intent.putExtra("CacheFile", file);
        startActivity(intent);
    }

    public int getInitLayout() {
        return R.layout.layout_activity_image_pager;
    }

    /**
     * Autofill is disabled and the layout set before the extras are read; a missing list ends
     * setup early, leaving pager null and no adapter attached.
     */
    @CallSuper
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableAutofill();
        setContentView(getInitLayout());
        Intent callIntent = getIntent();
        mCacheFiles = (ArrayList<CacheFile>) callIntent
            .getSerializableExtra(INTENT_CACHE_FILE_LIST);
        if (mCacheFiles == null) {
            return;
        }
        index = callIntent.getIntExtra(INTENT_PICTURE_INDEX, 0);
        initControl();
    }

    /**
     * Drops the pager reference and clears mHandler's queue, so the delayed hide and reset
     * runnables never run after destroy; only mHandler is cleared here.
     */
    @CallSuper
    @Override
    public void onDestroy() {
        if (pager != null) {
            pager.destroyDrawingCache();
            pager = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Default hooks forward to the activity's handlers, which react only to the go-back id on
     * click and the image id on long click.
     */
    public void onImageClicked(LoadableGalleryImageView view, int position, String requestURI) {
        onClick(view);
    }

    public void onImageLongClicked(LoadableGalleryImageView view, int position, String requestURI) {
        onLongClick(view);
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, which
     * is the main thread; it carries only the title updates.
     */
    private Handler myHandler = new Handler();

    /**
     * Shows a one-based position over the count, for example current item 2 of 5 gives "3/5";
     * nothing happens without an action bar or after onDestroy has cleared the pager.
     */
    public void updatePageAndSpace(int picCount) {
        if (getSupportActionBar() != null) {
            if (pager != null) {
                getSupportActionBar().setTitle(String.valueOf(pager.getCurrentItem() + 1) + "/"
                        + String.valueOf(picCount));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_go_back) {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * A long press on the preview view, which has id image, is tracked and consumed; other views
     * return false.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.image) {
            BusinessTrackInterface.getInstance().trackClick(getPageInfo(), "onImageLongClick",
                    null);
            return true;
        }
        return false;
    }

    /**
     * Removes the current entry, rebuilds the pages through notifyDataSetChanged and moves to the
     * previous page. With 5 entries at index 3, 4 remain and the pager goes to 2; at index 0 it
     * stays on 0, which now shows the former second entry. Returns the remaining count, or 0 when
     * nothing was removed.
     */
    public int deleteCurrentCacheFile() {
        int count = 0;
        final int index = pager.getCurrentItem();
        if (mCacheFiles != null && mCacheFiles.size() > index) {
            mCacheFiles.remove(index);
            count = mCacheFiles.size();
            mImagePagerAdapter.notifyDataSetChanged();
            if (count > 0) {
                int targetIndex = index > 0 ? index - 1 : index;
                pager.setCurrentItem(targetIndex);
            }
        }
        return count;
    }

    /**
     * Subclass hook, false here; true makes every full-image tap use the download path and shows
     * the downloaded file in the scale view by URI.
     */
    public boolean shouldUseDownloadedFullImageFile(int position) {
        return false;
    }

    /**
     * Holds the activity only weakly, so pending loader callbacks do not keep it reachable, and
     * ignores updates once it is destroyed. Progress 1 hides the text; 0.5 shows "50%".
     */
    public static class ImageLoaderProgressListener implements IImageLoader.ImageLoaderProgressListener {

        private final WeakReference<ActGalleryBrowser> activityRef;
        private final TextView imageLoadingText;
        private StringBuilder stringBuilder;

        public ImageLoaderProgressListener(ActGalleryBrowser activity, TextView imageLoadingText) {
            this.activityRef = new WeakReference<>(activity);
            this.imageLoadingText = imageLoadingText;
        }

        @Override
        public void onProgressChanged(String uri, float progress) {
            ActGalleryBrowser activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                if (progress == 1) {
                    imageLoadingText.setVisibility(View.GONE);
                } else {
                    imageLoadingText.setVisibility(View.VISIBLE);
                    if (stringBuilder == null) {
                        stringBuilder = new StringBuilder(12);
                    }
                    stringBuilder.setLength(0);
                    stringBuilder.append((int) (100 * progress)).append("%");
                    imageLoadingText.setText(stringBuilder);
                }
            }
        }

    }

    /**
     * Saves a bitmap on a background thread and reports the result with a toast. When not
     * bitmap-only and a cached file exists under the image name, that file is exported through
     * saveAsJpeg; otherwise the first bitmap parameter is written to device storage.
     */
    public class RequestTask extends AsyncTask<Bitmap, Integer, Integer> {
        private final static int successCode = 0;
        private final static int unknowError = 1;
        private final static int sdcardError = 2;
        private String imageName = "";
        private final boolean saveFromBitmapOnly;

        public RequestTask(String imgName) {
            this(imgName, false);
        }

        public RequestTask(String imgName, boolean saveFromBitmapOnly) {
            imageName = imgName;
            this.saveFromBitmapOnly = saveFromBitmapOnly;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            saveImageFinishFlag = false;
        }

        @Override
        public Integer doInBackground(Bitmap... params) {
            if (TextUtils.isEmpty(imageName)) {
                // An empty name is replaced with the current time in milliseconds, and the toast
                // then shows that generated name.
                imageName = String.valueOf(System.currentTimeMillis());
            }
            try {
                // Bitmap-only mode skips the cache lookup, so the decorated bitmap passed in is
                // always the one written.
                String cachedPath = saveFromBitmapOnly ? null : ImageCacheUtils.getCachedFilePath(imageName);
                if (TextUtils.isEmpty(cachedPath)) {
                    saveBitmapToDevice(params[0], imageName);
                } else {
                    ImageCacheUtils.saveAsJpeg(imageName, cachedPath);
                }
            } catch (MediaException e) {
                return sdcardError;
            } catch (Exception e) {
                return unknowError;
            }
            return successCode;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            String message = "";
            // Every value other than the two error codes takes the default branch and counts as
            // success.
            switch (result) {
                case sdcardError:
                    ToastHelper.showResToast(
                        ActGalleryBrowser.this,
                        R.string.sdcard_err, Toast.LENGTH_SHORT);
                    break;
                case unknowError:
                    ToastHelper.showResToast(
                        ActGalleryBrowser.this,
                        R.string.common_failed, Toast.LENGTH_SHORT);
                    break;
                default:
                    String success = SourcingBase.getInstance().getApplicationContext()
                        .getString(R.string.common_success);
                    message = success + " " + imageName + ".png";
                    ToastHelper.showTextToast(
                        ActGalleryBrowser.this,
                        message, Toast.LENGTH_LONG);
            }
            saveImageFinishFlag = true;
        }
    }

    /**
     * Inserts a MediaStore Images row under Pictures with the given display name and PNG MIME
     * type, then writes the bitmap as PNG (PNG is lossless, so the quality value has no effect).
     * Returns compress's result; errors during flush and close are ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveBitmapForQ(Bitmap bmp, @NonNull String imgName) throws Exception {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imgName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outputStream = resolver.openOutputStream(uri);
        boolean result = bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException ex) {
            }
            try {
                outputStream.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    /**
     * Returns false when external storage is unavailable or read-only. On Q and later it delegates
     * to saveBitmapForQ and turns any exception into false; before Q it writes name.png to the
     * Downloads directory and broadcasts a media scan for that file.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public boolean saveMyBitmap(Bitmap mBitmap, String bitName) throws IOException {
        if (!EnvironmentCompat.isExternalStorageAvailable() || EnvironmentCompat.isExternalStorageReadOnly()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return saveBitmapForQ(mBitmap, bitName);
            } catch (Exception e) {
                return false;
            }
        }
        File downloads = downloadPath;
        if (!downloads.exists()) {
            downloads.mkdir();
        }

        File outFile = new File(downloads, bitName + ".png");
        outFile.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
        }
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
        }
        try {
            fOut.close();
        } catch (IOException e) {
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri
            .fromFile(outFile)));
        return true;
    }

    /**
     * Throws MediaException when external storage is unavailable or read-only, which RequestTask
     * reports as an sdcard error. On Q and later it writes through MediaStore and ignores the
     * boolean result; before Q it writes into the public Pictures directory and asks
     * MediaScannerConnection to index the file.
     */
    @SuppressWarnings("deprecation")
    public void saveBitmapToDevice(Bitmap bmp, String bitName) throws Exception {
        if (!EnvironmentCompat.isExternalStorageAvailable() || EnvironmentCompat.isExternalStorageReadOnly()) {
            throw new MediaException("ExternalStorage Error");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveBitmapForQ(bmp, bitName);
        } else {
            File pdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File foffer = new File(pdir, bitName + ".jpg");
            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = new FileOutputStream(foffer);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
                MediaScannerConnection.scanFile(
                    SourcingBase.getInstance().getApplicationContext(),
                    new String[]{foffer.getAbsolutePath()},
                    new String[]{"image/jpeg"}, null);

            } catch (IOException e) {
                // The IOException is rethrown so RequestTask reports it as an unknown error.
                throw e;
            }
        }
    }

    /**
     * picId is the page position used as the tag in instantiateItem. Without a tagged view or a
     * drawable, the method shows a failure toast and logs a monitor event; otherwise it turns the
     * drawable into a bitmap, applies the decoration hook and saves it in a RequestTask, falling
     * back to copying a local full-image file.
     */
    public void saveImage(int picId) {
        ImageView localPhotoView = (ImageView) pager.findViewWithTag(picId);
        if (localPhotoView == null || localPhotoView.getDrawable() == null) {
            ToastHelper.showResToast(
                ActGalleryBrowser.this, R.string.common_failed,
                Toast.LENGTH_SHORT);
            MonitorTrackInterface.getInstance().sendEvent("ImageGalleryBrowserMonitor",
                new TrackMap("saveImageFailed", "localZoomableImageNull")
                    .addMap("position", picId));
            return;
        }

        Bitmap bitmap = null;
        Drawable drawabled = localPhotoView.getDrawable();
        try {
            if (drawabled instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) localPhotoView.getDrawable()).getBitmap();
            } else {
                // A non-bitmap drawable is rendered at its intrinsic size; a non-positive
                // intrinsic width or height makes createBitmap throw, which the catch below turns
                // into a null bitmap.
                bitmap = Bitmap.createBitmap(drawabled.getIntrinsicWidth(), drawabled.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawabled.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawabled.draw(canvas);
            }
        } catch (Exception exception) {
            MonitorTrackInterface.getInstance().sendEvent("ImageGalleryBrowserMonitor",
                new TrackMap("saveImageFailed", "createBitmapError")
                    .addMap("error", exception.getMessage())
                    .addMap("position", picId));
            bitmap = null;
        }

        try {
            // The file name is built from the entry at the pager's current item, using the same
            // "original" naming as the download cache.
            CacheFile cacheFile = mCacheFiles.get(pager.getCurrentItem());
            String tname = ImageCacheUtils.buildFileName(cacheFile.getUri(), cacheFile.getMd5(), "original");
            Bitmap decorateBitmap = decorateBitmapForSave(bitmap, picId);
            if (decorateBitmap != null) {
                new RequestTask(tname, forceSaveFromBitmap(picId)).execute(decorateBitmap);
            } else if (forceSaveFromBitmap(picId)) {
                ToastHelper.showResToast(ActGalleryBrowser.this,
                        R.string.common_failed, Toast.LENGTH_SHORT);
                MonitorTrackInterface.getInstance().sendEvent("ImageGalleryBrowserMonitor",
                    new TrackMap("saveImageFailed", "decorateRequiredButNoBitmap")
                        .addMap("position", picId));
            } else {
                // The fallback works only when the full image URL is an existing local file with
                // content; any exception here, including from a null URL passed to File, ends in
                // the failure toast.
                String path = cacheFile.getFullImageUrl();
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    ImageCacheUtils.saveAsJpeg(tname, path);
                    String message = SourcingBase.getInstance().getApplicationContext().getString(R.string.common_success)
                        + " " + tname + ".png";
                    ToastHelper.showTextToast(this,
                        message, Toast.LENGTH_LONG);
                } else {
                    ToastHelper.showResToast(
                            ActGalleryBrowser.this, R.string.common_failed,
                            Toast.LENGTH_SHORT);
                }
            }
        } catch (Throwable e) {
            ToastHelper.showResToast(
                    ActGalleryBrowser.this, R.string.common_failed,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Subclass hook, false here; true makes RequestTask skip the cached-file copy and turns a null
     * decorated bitmap into a failure.
     */
    public boolean forceSaveFromBitmap(int picId) {
        return false;
    }

    /**
     * Default returns the source unchanged; it can receive null when the drawable conversion
     * failed.
     */
    public Bitmap decorateBitmapForSave(Bitmap source, int picId) {
        return source;
    }

    /**
     * Called by instantiateItem after the image source is chosen and before loading; empty here.
     */
    public void applyPreviewRequestSize(LoadableGalleryImageView view, int position, String src) {
    }


    /**
     * Returns the text after the last slash, so "a/b/c.jpg" gives "c.jpg" and a trailing slash
     * gives ""; without a slash it returns the hash code, so "abc" gives "96354". Null or empty
     * input gives null.
     */
    @Deprecated
    public String getFileNameFormURI(String requestUri) {
        String fileName = null;
        if (TextUtils.isEmpty(requestUri)) {
            return fileName;
        }
        int lastIndex = requestUri.lastIndexOf("/");
        if (lastIndex != -1) {
            fileName = requestUri.substring(lastIndex + 1);
        } else {
            fileName = String.valueOf(requestUri.hashCode());
        }
        return fileName;
    }

    /**
     * Sends a failed LoadMsgResource event with the user id and the channel, messageId and result
     * extras of the launch Intent, which are null when absent.
     */
    final void trackError(String type, String errorMsg, String fileId) {
        Intent intent = getIntent();
        TrackMap trackMap = new TrackMap("success", "false")
            .addMap("userId", MemberInterface.getInstance().getUserId())
            .addMap("type", type)
            .addMap("channel", intent.getStringExtra("channel"))
            .addMap("messageId", intent.getStringExtra("messageId"))
            .addMap("errorMsg", errorMsg)
            .addMap("fileId", fileId)
            .addMap("result", intent.getStringExtra("result"));
        MonitorTrackInterface.getInstance().sendEvent("LoadMsgResource", trackMap);
    }

    /**
     * Callers pass an elapsed duration in milliseconds as startTime, which is recorded as
     * costTime; the result field is always 0.
     */
    final void trackSuccess(String type, long startTime, String fileId, boolean fromCache) {
        Intent intent = getIntent();
        TrackMap trackMap = new TrackMap("success", "true")
            .addMap("userId", MemberInterface.getInstance().getUserId())
            .addMap("type", type)
            .addMap("channel", intent.getStringExtra("channel"))
            .addMap("messageId", intent.getStringExtra("messageId"))
            .addMap("costTime", startTime)
            .addMap("fileId", fileId)
            .addMap("fromCache", fromCache)
            .addMap("result", 0);
        MonitorTrackInterface.getInstance().sendEvent("LoadMsgResource", trackMap);
    }

    /**
     * Builds the page tracking info once, with behavix disabled, and returns the same instance
     * afterwards.
     */
    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("act_gallery_browser");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }

}
