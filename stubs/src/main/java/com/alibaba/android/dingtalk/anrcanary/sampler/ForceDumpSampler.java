// Stand-in for the ANR canary SDK's force-dump sampler: once started, every second a background thread
// writes the dumper's current ANR record (JSON) into the process's dump file: the length as 4 big-endian
// bytes at the start, the text from byte 4096 on (at most 1 MiB).
package com.alibaba.android.dingtalk.anrcanary.sampler;

import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;
import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.dingtalk.anrcanary.data.ANRInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class ForceDumpSampler {
    public interface IDumper {
        ANRInfo dump();
    }

    private static final long INTERVAL_MS = 1000L;
    private static final int META_SIZE = 4 * 1024;
    private static final int CONTENT_SIZE = 1024 * 1024;

    private final IDumper mDumper;
    private final File mFile;
    private HandlerThread mThread;
    private Handler mHandler;

    private final Runnable mDumpTask = new Runnable() {
        @Override
        public void run() {
            dumpOnce();
            mHandler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ForceDumpSampler(IDumper dumper, File file) {
        mDumper = dumper;
        mFile = file;
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread("ANRCanary-dump");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(mDumpTask);
    }

    public synchronized void stop() {
        if (mThread != null) {
            mHandler.removeCallbacks(mDumpTask);
            mThread.quit();
            mThread = null;
            mHandler = null;
        }
    }

    void dumpOnce() {
        try {
            byte[] content = ACUtils.toJsonString(mDumper.dump()).getBytes(StandardCharsets.UTF_8);
            if (content.length > CONTENT_SIZE) {
                return;
            }
            File parent = mFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
                raf.seek(META_SIZE);
                raf.write(content);
                raf.setLength(META_SIZE + content.length);
                raf.seek(0);
                raf.writeInt(content.length);
            }
        } catch (Exception e) {
            ACLog.e("force dump fail. file = " + mFile, e);
        }
    }
}
