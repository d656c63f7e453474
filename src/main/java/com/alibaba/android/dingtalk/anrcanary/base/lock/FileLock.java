/*
 * Reentrant shared and exclusive lock over one file, built on a single java.nio platform lock that
 * this object swaps as holds come and go. Counters record how many holds of each kind this object
 * has granted. Only the first hold of a kind, or an exclusive request while just shared holds
 * exist, reaches the platform lock; other requests only raise a counter. Since an exclusive
 * platform lock also covers shared access, shared requests made under it are only counted. unlock
 * walks the counts back down, releasing or downgrading the platform lock on the last hold, and
 * every lock or unlock returns false once the file no longer exists.
 */
package com.alibaba.android.dingtalk.anrcanary.base.lock;

import com.alibaba.android.dingtalk.anrcanary.base.log.ACLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileLock {

    public static final String TAG = "FileLock";

    private File mFile;
    private RandomAccessFile mAccessFile;
    private FileChannel mFileChannel;
    /**
     * The one platform lock currently held, exclusive or shared, or null when no hold is active.
     */
    java.nio.channels.FileLock mPlatformLock;
    /**
     * Exclusive holds granted by this object; only the step from 0 to 1 acquires the platform
     * lock.
     */
    int mExclusiveLockCount;
    int mSharedLockCount;

    public FileLock(File file) {
        mFile = file;
        if (!file.exists()) {
            try {
                // Missing parent directories and the file are created; an IOException is only
                // logged, and the isFile check below then rejects any path that still is not a
                // regular file.
                mFile.getParentFile().mkdirs();
                mFile.createNewFile();
            } catch (IOException e) {
                ACLog.e(e.getLocalizedMessage(), e);
            }
        }
        if (!mFile.isFile()) {
            throw new IllegalArgumentException("FileLock can only be used on file");
        }
    }

    /**
     * Both lock and tryLock end here; isBlock picks a blocking channel lock over tryLock, which
     * returns null at once when another process holds a conflicting lock.
     */
    private synchronized boolean doLock(LockType lockType, boolean isBlock) {
        if (!isFileLockValid()) {
            return false;
        }

        if (LockType.SHARED_LOCK == lockType) {
            if (mSharedLockCount > 0 || mExclusiveLockCount > 0) {
                mSharedLockCount++;

                return true;
            }
        } else {
            if (mExclusiveLockCount > 0) {
                mExclusiveLockCount++;

                return true;
            }
        }

        // Example: shared count 1, exclusive requested: platformLock releases the shared platform
        // lock and tries exclusive; on success the counts become shared 1 and exclusive 1.
        boolean result = platformLock(lockType, isBlock);
        if (!result && mSharedLockCount > 0) {
            // The shared lock released for the exclusive attempt is taken again.
            platformLock(LockType.SHARED_LOCK, true);
        }
        if (result) {
            if (LockType.SHARED_LOCK == lockType) {
                mSharedLockCount++;
            } else {
                mExclusiveLockCount++;
            }
        }

        return result;
    }

    private void ensureFileChanel() throws FileNotFoundException {
        // The file is opened once in read-write mode and its channel is reused until close.
        if (mAccessFile == null || mFileChannel == null) {
            mAccessFile = new RandomAccessFile(mFile, "rw");
            mFileChannel = mAccessFile.getChannel();
        }
    }

    private boolean platformLock(LockType lockType, boolean isBlock) {
        // This object keeps at most one platform lock at a time; releasing it first also avoids
        // overlapping lock requests on the same channel within the JVM.
        platformUnlock();
        try {
            ensureFileChanel();

            if (LockType.EXCLUSIVE_LOCK.equals(lockType)) {
                if (isBlock) {
                    mPlatformLock = mFileChannel.lock();
                } else {
                    mPlatformLock = mFileChannel.tryLock();
                }
            } else {
                if (isBlock) {
                    // Shared locks cover the whole file, from position 0 up to Long.MAX_VALUE,
                    // with shared set to true.
                    mPlatformLock = mFileChannel.lock(0, Long.MAX_VALUE, true);
                } else {
                    mPlatformLock = mFileChannel.tryLock(0, Long.MAX_VALUE, true);
                }
            }

            return null != mPlatformLock;
        } catch (Throwable tr) {
            ACLog.e(tr.getLocalizedMessage(), tr);
        }

        return false;
    }

    private void platformUnlock() {
        if (mPlatformLock != null) {
            try {
                mPlatformLock.release();
            } catch (Throwable tr) {
                ACLog.e(tr.getLocalizedMessage(), tr);
            }
            mPlatformLock = null;
        }
    }

    /**
     * Clears all holds and closes the channel and file whatever the counts are; a later lock call
     * reopens them through ensureFileChanel.
     */
    public synchronized void close() {
        if (mPlatformLock != null) {
            try {
                if (mExclusiveLockCount > 0 || mSharedLockCount > 0) {
                    mPlatformLock.release();
                }
            } catch (Throwable tr) {
                ACLog.e(tr.getLocalizedMessage(), tr);
            }
            mPlatformLock = null;
        }

        if (mFileChannel != null) {
            try {
                mFileChannel.close();
            } catch (Throwable tr) {
                ACLog.e(tr.getLocalizedMessage(), tr);
            }
            mFileChannel = null;
        }

        if (mAccessFile != null) {
            try {
                mAccessFile.close();
            } catch (Throwable tr) {
                ACLog.e(tr.getLocalizedMessage(), tr);
            }
            mAccessFile = null;
        }

        mExclusiveLockCount = 0;
        mSharedLockCount = 0;
    }

    public boolean isFileLockValid() {
        return mFile.exists();
    }

    public boolean lock(LockType lockType) {
        return doLock(lockType, true);
    }

    public boolean tryLock(LockType lockType) {
        return doLock(lockType, false);
    }

    public synchronized boolean unlock(LockType lockType) {
        if (!isFileLockValid()) {
            return false;
        }

        boolean result = false;
        if (LockType.SHARED_LOCK.equals(lockType)) {
            if (mSharedLockCount == 0) {
                return result;
            }

            // Another shared hold, or any exclusive hold that already covers shared access, means
            // only the counter drops.
            if (mSharedLockCount > 1 || mExclusiveLockCount > 0) {
                mSharedLockCount--;

                return true;
            } else {
                platformUnlock();
                result = true;
            }
        } else {
            if (mExclusiveLockCount == 0) {
                return result;
            }

            // Nested exclusive holds only lower the counter until the last one is released.
            if (mExclusiveLockCount > 1) {
                mExclusiveLockCount--;

                return true;
            } else {
                // Dropping the last exclusive hold while shared holds remain downgrades to a
                // shared lock, waiting for it if needed. If that fails, the counts are kept.
                if (mSharedLockCount > 0) {
                    result = platformLock(LockType.SHARED_LOCK, true);
                } else {
                    platformUnlock();
                    result = true;
                }
            }
        }

        // Example: shared 1, exclusive 1, unlock exclusive: the platform lock is taken again as
        // shared, and if that works exclusive drops to 0 while shared stays 1.
        if (result) {
            if (LockType.SHARED_LOCK.equals(lockType)) {
                mSharedLockCount--;
            } else {
                mExclusiveLockCount--;
            }
        }

        return result;
    }
}
