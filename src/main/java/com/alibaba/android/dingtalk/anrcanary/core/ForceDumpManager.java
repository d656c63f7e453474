/*
 * Captures a per-process ANR dump file and, when an ANR is detected, turns it into a readable
 * report. Each process owns externalCache/anrCanaryDump/<process simple name>.dump, which start
 * hands to a ForceDumpSampler. The main process also runs a CheckAnrErrorSampler that calls back
 * onFindAnr, while queryDiagnosisANR reacts to ANR exit records from Diagnosis. Both paths go
 * through saveForceAnrInfo, which parses the current process's dump, reads the raw dumps of the
 * other processes under shared file locks, writes everything into one text file under
 * anrCanary/Force and passes that path to the callback.
 */
package com.alibaba.android.dingtalk.anrcanary.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.anrcanary.ANRCanaryContext;
import com.alibaba.android.dingtalk.anrcanary.base.lock.FileLock;
import com.alibaba.android.dingtalk.anrcanary.base.lock.FileLockManager;
import com.alibaba.android.dingtalk.anrcanary.base.lock.LockType;
import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.compat.ProcessUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRInfo;
import com.alibaba.android.dingtalk.anrcanary.interfaces.ForceDumpCallback;
import com.alibaba.android.dingtalk.anrcanary.sampler.CheckAnrErrorSampler;
import com.alibaba.android.dingtalk.anrcanary.sampler.ForceDumpSampler;
import com.alibaba.android.dingtalk.diagnosis.Diagnosis;
import com.alibaba.android.dingtalk.diagnosis.base.ANRProcessExitInfo;
import com.alibaba.android.dingtalk.diagnosis.base.ExitInfoListCallback;
import com.alibaba.android.dingtalk.diagnosis.base.ProcessExitInfo;
import com.alibaba.android.dingtalk.diagnosis.utils.DiagnosisUtils;
import com.alibaba.android.dingtalk.diagnosis.utils.GeneralFileUtils;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton whose dump file path is fixed at construction from the process name, so
 * every read of this process's own dump uses the same file.
 */
public class ForceDumpManager implements CheckAnrErrorSampler.IFindAnrCallback {
    public static final String TAG = "ForceDumpManager";

    /**
     * Directory under the external cache that holds one .dump file per process.
     */
    public static final String DUMP_DIR_NAME = "anrCanaryDump";
    public static final String CACHE_DIR_NAME = "Force";
    public static final String FORCE_DUMP_FILE_EXTENSION = ".dump";
    /**
     * Dump layout is a 4 KB metadata block (4 * 1024 = 4096 bytes) followed by up to 1 MB of
     * content, so a file tops out at 1,052,672 bytes; readDumpFile takes the content length from
     * the first 4 bytes and reads the content from offset DUMP_FILE_META_SIZE.
     */
    public static final int DUMP_FILE_MAX_SIZE = 1024 * 1024 + 4 * 1024;
    public static final int DUMP_FILE_CONTENT_SIZE = 1024 * 1024;
    public static final int DUMP_FILE_META_SIZE = 4 * 1024;

    /**
     * Key of the stored time of the last exit-info query, used as the lower bound of the next
     * query.
     */
    private static final String KEY_MULTI_EXIT_QUERY_TIME = "multiExitQueryTime";

    private final File mDumpFile;
    private ForceDumpSampler mForceDumpSampler;
    private CheckAnrErrorSampler mCheckAnrErrorSampler;
    /**
     * Created lazily by getDumpCacheDirCleaner; volatile so the double-checked locking there sees
     * a fully built instance.
     */
    private volatile CacheDirCleaner mCacheDirCleaner = null;

    /**
     * Guards start and stop so samplers are created once per start and torn down once per stop.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, which the JVM
     * does once and thread-safely.
     */
    public static class InstanceHolder {
        private static final ForceDumpManager INSTANCE = new ForceDumpManager();

        private InstanceHolder() {
        }
    }

    public static ForceDumpManager getInstance() {
        return ForceDumpManager.InstanceHolder.INSTANCE;
    }

    /**
     * Builds <external cache>/anrCanaryDump/<process simple name>.dump; the directory is not
     * created here.
     */
    private File initDumpFile(Context context) {
        String processSimpleName = ProcessUtils.getCurrentProcessSimpleName(context);
        File parent = getProcessDumpDir(context);
        File file = new File(parent, processSimpleName + FORCE_DUMP_FILE_EXTENSION);
        return file;
    }

    private ForceDumpManager() {
        //获得/Android/data/name/cache/${每一个进程对应的存储目录}
        mDumpFile = initDumpFile(ACUtils.getApplicationContext());
    }

    /**
     * Called by the CheckAnrErrorSampler started in the main process; this path has no exit
     * record, so the report has no exit-info section.
     */
    @Override
    public void onFindAnr(Map<String, Object> anrSystemInfo) {
        ACLog.i("ForceDump find dialog anr, anrSystemInfo = " + anrSystemInfo);
        saveForceAnrInfo(ACUtils.getApplicationContext(), null, ANRCanaryContext.getForceDumpCallback());
    }

    /**
     * Asks Diagnosis for process exit records newer than the last query and saves one report for
     * each ANR record in the result.
     */
    public void queryDiagnosisANR(final Context context, final ForceDumpCallback forceDumpCallback) {
        long lastQueryTime = DiagnosisUtils.getTimestamp(context, KEY_MULTI_EXIT_QUERY_TIME);
        Diagnosis.getInstance().fetchExitInfoList(context, lastQueryTime, new ExitInfoListCallback() {
            @Override
            public void onFind(List<ProcessExitInfo> processExitInfoList) {
                // The new lower bound is stored before the list is processed, so the next query
                // skips these records even if saving them throws.
                DiagnosisUtils.setTimestamp(context, KEY_MULTI_EXIT_QUERY_TIME, System.currentTimeMillis());
                if (!ACUtils.isEmpty(processExitInfoList)) {
                    if (processExitInfoList.size() > 1) {
                        ACLog.i("ForceDump find multi kill, list = " + processExitInfoList);
                    }
                    // Non-ANR exit records are ignored; several ANR records lead to several
                    // separate saves.
                    for (ProcessExitInfo info : processExitInfoList) {
                        if (info instanceof ANRProcessExitInfo) {
                            ACLog.i("ForceDump find kill anr, anrExitInfo = " + info);
                            ANRProcessExitInfo anrProcessExitInfo = (ANRProcessExitInfo) info;
                            saveForceAnrInfo(context, anrProcessExitInfo, forceDumpCallback);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns early, without calling the callback, when the current process has no readable dump;
     * otherwise the callback gets the output path, even if writing the report failed.
     */
    public void saveForceAnrInfo(Context context, ANRProcessExitInfo anrExitInfo, ForceDumpCallback forceDumpCallback) {
        String curProcessName = ProcessUtils.getCurrentProcessSimpleName(context);
        ANRInfo curProcessAnrInfo = getCurProcessDumpANRInfo();
        if (curProcessAnrInfo == null) {
            return;
        }
        // The reason is derived from the dump's history, pending and current task lists before the
        // object is serialized into the report.
        curProcessAnrInfo.setAnrReasonInfo(ANRReasonAnalyzer.analyze(
                curProcessAnrInfo.getHistoryTaskInfoList(),
                curProcessAnrInfo.getPendingTaskInfoList(),
                curProcessAnrInfo.getCurrentTaskInfo()));

        // Other processes' dumps stay raw bytes and are appended to the report unparsed.
        List<byte[]> otherAll = getOtherProcessDumpANRInfo(context, curProcessName);
        String outputPath = saveForceDumpAnrInfo(context, curProcessAnrInfo, anrExitInfo, otherAll);
        forceDumpCallback.onFindDumpAnr(outputPath);
    }

    /**
     * Uses the same path rule as initDumpFile, so the files found here include this process's own
     * dump.
     */
    public File getProcessDumpDir(Context context) {
        File baseDir = context.getExternalCacheDir();
        File parentDir = new File(baseDir + File.separator + DUMP_DIR_NAME);
        return parentDir;
    }


   /**
    * Collects the content of each other process's .dump file in the dump directory; a missing
    * directory, a non-directory or an empty listing gives an empty list.
    */
   public List<byte[]> getOtherProcessDumpANRInfo(Context context, String curProcessName) {
        List<byte[]> otherAll = new ArrayList<>();
        File parentDir = getProcessDumpDir(context);
        if (!parentDir.exists()) {
            return otherAll;
        }
        if (!parentDir.isDirectory()) {
            return otherAll;
        }
        File[] files = parentDir.listFiles();
        if (ACUtils.isEmpty(files)) {
            return otherAll;
        }

        for (File file : files) {
            if (file == null || file.equals(parentDir)) {
                continue;
            }
            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            // Only .dump files count, and this process's own file is skipped because it is parsed
            // separately.
            if (!fileName.endsWith(FORCE_DUMP_FILE_EXTENSION)) {
                continue;
            }
            //不算当前进程
            if (fileName.equals(curProcessName + FORCE_DUMP_FILE_EXTENSION)) {
                continue;
            }
            // The shared lock keeps this read from overlapping a writer that holds the lock; an
            // unreadable file is logged and skipped, and the lock is released in finally either
            // way.
            FileLock fileLock = FileLockManager.getFileLock(file);
            fileLock.lock(LockType.SHARED_LOCK);
            try {
                byte[] content = readDumpFile(file);
                if (content != null) {
                    otherAll.add(content);
                }
            } catch (Exception e) {
                ACLog.e("parse fail. file = " + file, e);
            } finally {
                fileLock.unlock(LockType.SHARED_LOCK);
            }
        }
        return otherAll;
    }

    /**
     * 获得当前进程对上的anr信息
     */
    public ANRInfo getCurProcessDumpANRInfo() {
        // Parses this process's dump as JSON into ANRInfo under a shared lock. When the file is
        // missing, is not a file or records no content, readDumpFile returns null, the String
        // constructor throws, and the catch turns that into a null result.
        FileLock fileLock = FileLockManager.getFileLock(mDumpFile);
        fileLock.lock(LockType.SHARED_LOCK);
        try {
            String str = new String(readDumpFile(mDumpFile), "UTF-8");
            return JSON.parseObject(str, ANRInfo.class);
        } catch (Exception e) {
            ACLog.e("parse fail. file = " + mDumpFile, e);
        } finally {
            fileLock.unlock(LockType.SHARED_LOCK);
        }
        return null;
    }


    /**
     * Encodes the text as UTF-8 and writes it; an encoding failure is only logged, and the report
     * goes on without that piece.
     */
    private static void appendContent(FileChannel fc, String content) {
        try {
            appendContent(fc, content.getBytes("UTF-8"));
        } catch (IOException e) {
            ACLog.e("appendStringContent fail.", e);
        }
    }

    private static void appendContent(FileChannel fc, byte[] content) {
        try {
            // Copies the bytes into a buffer and flips it so the range from 0 to the limit is
            // written; the cast to Buffer binds flip to the Buffer method, which exists even on
            // runtimes where ByteBuffer has no flip override. An IOException is logged and the
            // rest of the report is still written.
            ByteBuffer src = ByteBuffer.allocate(content.length);
            src.put(content);
            ((Buffer) src).flip();
            fc.write(src);
        } catch (IOException e) {
            ACLog.e("appendBytesContent fail.", e);
        }
    }

    /**
     * Returns the content block of a dump file, or null for a missing path, a non-file, a
     * non-positive length or an IOException.
     */
    public static byte[] readDumpFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }

        try (FileInputStream fis = new FileInputStream(file.getAbsolutePath());
             FileChannel fc = fis.getChannel()) {
            // The first 4 bytes hold the content length; ACUtils.bytesToInt decides the byte
            // order.
            ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
            fc.read(bb);
            byte[] lenData = bb.array();
            int len = ACUtils.bytesToInt(lenData);
            if (len <= 0) {
                return null;
            }
            bb = ByteBuffer.allocate(len);
            // Content starts after the whole metadata block, not right after the length; for a
            // length of 500 the bytes at offsets 4096 to 4595 are read.
            fc.position(DUMP_FILE_META_SIZE);
            fc.read(bb);
            return bb.array();
        } catch (IOException e) {
            ACLog.e("readDumpFile fail. file = " + file, e);
        }
        return null;
    }

    /***
     * example
     * ---------------------------- curProcessAnrInfo ----------------------------
     * {
     * xxxxx
     * }
     * ---------------------------- anrProcessExitInfo ----------------------------
     * trace data
     */
    public String saveForceDumpAnrInfo(Context context,
                                       ANRInfo curProcessAnrInfo,
                                       com.alibaba.android.dingtalk.diagnosis.base.ANRInfo anrProcessExitInfo,
                                       List<byte[]> otherProcessAnrInfoList) {
        // Expired reports are cleared before a new one is added.
        CacheDirCleaner cacheDirCleaner = getDumpCacheDirCleaner(context);
        cacheDirCleaner.cleanExpiredCache();
        // The file name comes from the current dump's ANR time, so two saves from the same dump
        // produce the same path and the later one replaces the earlier.
        String outputPath = getDumpCacheDirPath(context) + File.separator + curProcessAnrInfo.getAnrTime() + ".txt";
        if (TextUtils.isEmpty(outputPath)) {
            return "";
        }
        GeneralFileUtils.makeDirs(outputPath);
        // Deleting first and then opening in append mode means each report starts empty and the
        // sections are laid down in the order written below.
        GeneralFileUtils.deleteFile(outputPath);
        try (FileOutputStream fos = new FileOutputStream(outputPath, true);
             FileChannel fc = fos.getChannel()) {
            appendContent(fc, "---------------------------- curProcessAnrInfo ----------------------------\n");
            appendContent(fc, ACUtils.toJsonString(curProcessAnrInfo));
            if (anrProcessExitInfo != null) {
                appendContent(fc, "\n---------------------------- anrProcessExitInfo ----------------------------\n");
                appendContent(fc, String.valueOf(anrProcessExitInfo));
                // The trace is only added on Android 11 (API 30) and later; below that only the
                // exit record's string form is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    appendContent(fc, "\n");
                    appendContent(fc, anrProcessExitInfo.getTrace());
                }
            }
            // Each other-process dump gets a numbered header, counting from 0, in the order
            // returned by the directory listing.
            if (!ACUtils.isEmpty(otherProcessAnrInfoList)) {
                for (int i = 0; i < otherProcessAnrInfoList.size(); ++i) {
                    appendContent(fc, "\n---------------------------- otherProcessAnrInfoList : " + i + " ----------------------------\n");
                    appendContent(fc, otherProcessAnrInfoList.get(i));
                }
            }
        } catch (IOException e) {
            ACLog.e("saveForceDumpAnrInfo fail. file = " + outputPath, e);
        }
        // The path is returned even when opening or writing failed and only a log entry was made.
        return outputPath;
    }

    public String getDumpCacheDirPath(Context context) {
        String cacheDirPath = context.getExternalCacheDir()
                + File.separator + "anrCanary"
                + File.separator + CACHE_DIR_NAME;
        return cacheDirPath;
    }

    /**
     * Double-checked locking on the class; the context is used only on the first call, and later
     * calls return the cached cleaner.
     */
    public CacheDirCleaner getDumpCacheDirCleaner(Context context) {
        if (mCacheDirCleaner == null) {
            synchronized (ForceDumpManager.class) {
                if (mCacheDirCleaner == null) {
                    mCacheDirCleaner = new CacheDirCleaner(
                            new File(getDumpCacheDirPath(context)));
                }
            }
        }
        return mCacheDirCleaner;
    }


    /**
     * Only the first call after construction or after stop builds samplers; the dump sampler is
     * given this process's dump file, and only the main process also starts the ANR error sampler.
     */
    public void start(ForceDumpSampler.IDumper iDumper) {
        if (mRunning.compareAndSet(false, true)) {
            mForceDumpSampler = new ForceDumpSampler(iDumper, mDumpFile);
            mForceDumpSampler.start();
            if (ProcessUtils.isMainProcess(ACUtils.getApplicationContext())) {
                mCheckAnrErrorSampler = new CheckAnrErrorSampler(this);
                mCheckAnrErrorSampler.start();
            }
        }
    }

    /**
     * Stops and drops both samplers so a later start can build fresh ones; calls made while not
     * running do nothing.
     */
    public void stop() {
        if (mRunning.compareAndSet(true, false)) {
            if (mForceDumpSampler != null) {
                mForceDumpSampler.stop();
                mForceDumpSampler = null;
            }
            if (mCheckAnrErrorSampler != null) {
                mCheckAnrErrorSampler.stop();
                mCheckAnrErrorSampler = null;
            }
        }
    }
}
