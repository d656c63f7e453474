/*
 * Drives an externally supplied scan service from one background looper thread: each public method
 * except destroy posts a Runnable there, so field writes and service calls happen one at a time in
 * posting order. Tasks read fields when they run, so setBqcScanService must be posted before any
 * call that uses the service, and setContext before registerAllEngine. destroy drops queued tasks
 * and stops the thread.
 */
package com.alibaba.intl.android.scan.camera;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.scan.widget.ScanType;
import com.alipay.mobile.bqcscanservice.BQCCameraParam;
import com.alipay.mobile.bqcscanservice.BQCScanEngine;
import com.alipay.mobile.bqcscanservice.MPaasScanService;
import com.alipay.mobile.mascanengine.MaEngineService;

public class ScanHandler {
    /**
     * Assigned on the scan thread by setBqcScanService; a task that uses it before that assignment
     * hits a NullPointerException.
     */
    private MPaasScanService bqcScanService;

    private Context context;

    /**
     * Set to 0 by reset, 1 by setBqcScanService, 4 by enableScan, 5 by setScanType and 6 by
     * disableScan, always on the scan thread.
     */
    private int curState = 0;

    private MediaPlayer shootMP;

    private Handler scanHandler;

    private HandlerThread scanHandlerThread;


    public ScanHandler() {
        // The thread is started at once because getLooper blocks until the thread has a looper,
        // and the handler is built from it.
        scanHandlerThread = new HandlerThread("Scan-Recognized", Process.THREAD_PRIORITY_BACKGROUND);
        scanHandlerThread.start();
        scanHandler = new Handler(scanHandlerThread.getLooper());
    }

    public void destroy() {
        if (scanHandler != null) {
            // A null token removes every pending task, so calls queued but not yet run never
            // execute.
            scanHandler.removeCallbacksAndMessages(null);
        }
        scanHandlerThread.quit();
    }

    private ScanResultCallbackProducer scanResultCallbackProducer;

    public void disableScan() {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                curState = 6;
                try {
                    // Failures are swallowed unless the runtime context reports debug, in which
                    // case they are rethrown on the scan thread; setScanType and registerAllEngine
                    // handle failures the same way.
                    bqcScanService.setScanEnable(Boolean.FALSE);
                } catch (Throwable e) {
                    if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                        throw e;
                    }
                }
            }
        });
    }

    public void enableScan() {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                curState = 4;
                // There is no catch here, so any exception, a null service included, propagates on
                // the scan thread.
                bqcScanService.setScanEnable(Boolean.TRUE);
            }
        });
    }

    public void registerAllEngine(final boolean registerMNN) {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                // Registration is skipped silently when no callback producer is set, and only the
                // SCAN_MA engine is registered.
                if (ScanHandler.this.scanResultCallbackProducer != null) {
                    try {
                        bqcScanService.regScanEngine(ScanType.SCAN_MA.toBqcScanType(), new MaEngineService().getEngineClazz(), scanResultCallbackProducer.makeScanResultCallback(ScanType.SCAN_MA));
                    } catch (Throwable e) {
                        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                            throw e;
                        }
                    }
                }
            }
        });
    }

    public void removeContext() {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                context = null;
                scanResultCallbackProducer = null;
                try {
                    // The player is stopped, released and nulled, so a repeated call skips it.
                    if (shootMP != null) {
                        shootMP.stop();
                        shootMP.release();
                        shootMP = null;
                    }
                } catch (Throwable e) {
                    if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                        throw e;
                    }
                }
            }
        });
    }

    public void reset() {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                curState = 0;
            }
        });
    }

    public void setBqcScanService(final MPaasScanService bqcScanService) {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                ScanHandler.this.bqcScanService = bqcScanService;
                curState = 1;
            }
        });
    }

    public void setContext(final Context context, final ScanResultCallbackProducer scanResultCallbackProducer) {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                ScanHandler.this.context = context;
                ScanHandler.this.scanResultCallbackProducer = scanResultCallbackProducer;
            }
        });
    }

    public void setScanType(final ScanType mScanType, final BQCCameraParam.MaEngineType engineType) {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                curState = 5;
                try {
                    bqcScanService.setScanType(mScanType.toBqcScanType(), engineType);
                } catch (Throwable e) {
                    if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * Caller-supplied factory for engine callbacks; registerAllEngine asks it for the SCAN_MA
     * callback on the scan thread.
     */
    public interface ScanResultCallbackProducer {
        BQCScanEngine.EngineCallback makeScanResultCallback(ScanType type);
    }
}
