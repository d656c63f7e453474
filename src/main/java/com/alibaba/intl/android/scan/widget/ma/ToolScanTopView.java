package com.alibaba.intl.android.scan.widget.ma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.intl.android.scan.QrScanActivity;
import com.alibaba.intl.android.scan.R;
import com.alibaba.intl.android.scan.executor.ScanExecutor;
import com.alibaba.intl.android.scan.widget.ScaleFinderView;
import com.alibaba.intl.android.scan.widget.ScanTitleBar;
import com.alipay.mobile.mascanengine.MaScanResult;
import com.alipay.mobile.mascanengine.MaScanType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

/**
 * The layer over the camera preview of the scan page: the title bar (album, torch, back), the
 * aiming frame with its pinch/double-tap zoom, and the recognition of a picture picked from the
 * album. What it asks of the page goes through {@link TopViewCallback}.
 */
public class ToolScanTopView extends FrameLayout implements ScanTitleBar.OnScanTitleBarClickListener,
        ScaleFinderView.OnZoomOperatedListener {

    public interface TopViewCallback {
        void scanSuccess();

        void stopPreview(boolean force);

        void startPreview();

        void onAlbumResult(MaScanResult result);

        void setOnAlbumRecognized(boolean onAlbumRecognized);

        void selectPic();

        boolean turnTorch();

        void turnEnvDetection(boolean enable);

        void clearSurface();
    }

    /** A code taking less of the frame than this is zoomed in on, once per scan. */
    private static final float SMALL_CODE_PROPORTION = 0.15f;
    private static final int AUTO_ZOOM_LEVEL = 10;
    /** Frames darker than this average grey suggest the torch. */
    private static final int DARK_AVG_GRAY = 50;
    /** The aiming frame's side, as a part of the preview's shorter side. */
    private static final float FRAME_PART = 0.7f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScanTitleBar titleBar;
    private final ScaleFinderView finderView;
    private TopViewCallback topViewCallback;
    private QrScanActivity activity;
    private boolean autoZoomed;
    private int cropWidth;

    public ToolScanTopView(Context context) {
        this(context, null);
    }

    public ToolScanTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_ma_tool_top, this, true);
        titleBar = findViewById(R.id.scan_title_bar);
        titleBar.setOnScanTitleBarClickListener(this);
        finderView = findViewById(R.id.scale_finder_view);
        finderView.setOnZoomOperatedListener(this);
    }

    public void setTopViewCallback(TopViewCallback callback) {
        topViewCallback = callback;
    }

    public void attachActivity(QrScanActivity activity) {
        this.activity = activity;
    }

    public void detachActivity() {
        activity = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Live scanning (re)started: the aiming frame and tip show, auto zoom may run again. */
    public void onStartScan() {
        autoZoomed = false;
        finderView.setVisibility(View.VISIBLE);
        findViewById(R.id.txt_qr_barcode_tip).setVisibility(View.VISIBLE);
    }

    /**
     * The aiming frame in preview coordinates: a centred square; the finder draws it in view
     * coordinates.
     */
    public Rect getScanRect(Camera camera, int previewWidth, int previewHeight) {
        int side = (int) (Math.min(previewWidth, previewHeight) * FRAME_PART);
        int left = (previewWidth - side) / 2;
        int top = (previewHeight - side) / 2;
        cropWidth = side;
        int viewLeft = (getWidth() - side) / 2;
        int viewTop = (getHeight() - side) / 2;
        finderView.setTargetLocation(viewLeft, viewTop, viewLeft + side, viewTop + side);
        return new Rect(left, top, left + side, top + side);
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public void onGetMaProportion(float proportion) {
        if (!autoZoomed && proportion > 0 && proportion < SMALL_CODE_PROPORTION && activity != null) {
            autoZoomed = true;
            activity.startContinueZoom(AUTO_ZOOM_LEVEL);
        }
    }

    /** A dark frame marks the torch button, so that it stands out. */
    public void onGetAvgGray(int avgGray) {
        titleBar.findViewById(R.id.scan_top_toggle_flash).setSelected(avgGray < DARK_AVG_GRAY);
    }

    /**
     * Recognises the code in the picked picture off the main thread; the result goes to the page,
     * or live scanning starts again when the picture holds none.
     */
    public void onPictureSelected(final Uri uri) {
        if (topViewCallback == null || uri == null) {
            return;
        }
        topViewCallback.setOnAlbumRecognized(true);
        topViewCallback.stopPreview(false);
        final Context context = getContext().getApplicationContext();
        ScanExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final MaScanResult result = decode(context, uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (topViewCallback == null) {
                            return;
                        }
                        if (result != null) {
                            topViewCallback.onAlbumResult(result);
                        } else {
                            topViewCallback.setOnAlbumRecognized(false);
                            topViewCallback.startPreview();
                        }
                    }
                });
            }
        });
    }

    private static MaScanResult decode(Context context, Uri uri) {
        Bitmap bitmap = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            MaScanType type = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? MaScanType.QR : MaScanType.PRODUCT;
            return new MaScanResult(result.getText(), type);
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    public void onAlbumClicked() {
        if (topViewCallback != null) {
            topViewCallback.selectPic();
        }
    }

    @Override
    public void onFlashClicked() {
        if (topViewCallback != null) {
            titleBar.findViewById(R.id.scan_top_toggle_flash).setActivated(topViewCallback.turnTorch());
        }
    }

    @Override
    public void onBackClicked() {
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void setZoom(float zoom) {
        if (activity != null) {
            activity.setZoom((int) zoom);
        }
    }

    @Override
    public void startContinuousZoom(float zoom) {
        if (activity != null) {
            activity.startContinueZoom((int) zoom);
        }
    }

    @Override
    public void onZoomReverted() {
        if (activity != null) {
            activity.revertZoom();
        }
    }
}
