/*
 * Plays the sound of an incoming notification through one process-wide MediaPlayer and throttles
 * repeats. The notification overload resolves the sound URI and stashes its hint event and notify
 * id. The URI overload then decides under LOCK whether to ring and schedules a TaskFactory job
 * that reuses, rebuilds or prepares the player, and a prepare or seek callback starts it.
 * Completion or a late prepare or seek resets the play flags and posts a delayed release to a
 * static audio-priority handler thread, so a new sound within ten seconds reuses the prepared
 * player. stopPlay and stopAllPlay pause only on a matching id.
 */
package com.alibaba.hermes.im.notification;

import android.alibaba.track.base.model.TrackMap;
import android.app.Notification;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

public class NotificationSoundPlayer {

    private static final String TAG = "NotificationSoundPlayer";

    private MediaPlayer mMediaPlayer;
    private Uri mSoundUri;
    /**
     * True once onPrepared has run for the current player and URI; the job then replays with
     * seekTo(0) instead of setting a data source again. Reset whenever the player is released or
     * the URI changes.
     */
    boolean mIsSoundReady = false;
    /**
     * False from the moment a ring is accepted until completion, a late callback, a stop, a
     * release or a failure; while false, playSound ignores new requests but still returns true.
     */
    private volatile boolean mHasSoundFinishPlay = true;
    private static final int RING_INTERVAL = 1000;
    /**
     * elapsedRealtime of the last accepted ring, used both for the 1000 ms throttle and for the
     * 2000 ms staleness check in the prepare and seek callbacks.
     */
    long mPreRingTime;
    volatile int mSoundPlayNotifyId = 0;
    volatile int mSoundPlayHintEvent = 0;
    /**
     * Set only inside playSound(int, int, Notification) under LOCK and read by the URI overload; a
     * direct call to playSound(Uri) reuses whatever values the last notification call left.
     */
    private int mTempHintEvent = 0;
    private int mTempNotifyId = 0;
    /**
     * Guards the player, its URI and readiness, and the temporaries; playSound takes it on the
     * caller thread and again inside the scheduled job, and releaseMediaPlayer takes it too. Java
     * monitors are reentrant, so the notification overload can call the URI overload while holding
     * it.
     */
    private static final Object LOCK = new Object();

    private static final long RELEASE_DELAY = 10 * 1000;

    private static final Object handlerLock = new Object();
    /**
     * Created lazily by getHandler and never replaced; the literal message code 1 used below
     * equals SoundPlayerHandler.MSG_RELEASE.
     */
    private static Handler sHandler;

    private static Handler getHandler() {
        synchronized (handlerLock) {
            if (sHandler == null) {
                HandlerThread handlerThread = new HandlerThread("sound-player-looper", Process.THREAD_PRIORITY_AUDIO);
                handlerThread.start();
                sHandler = new SoundPlayerHandler(handlerThread.getLooper());
            }
            return sHandler;
        }
    }

    /**
     * Each call adds another delayed message; the first one handled clears the rest through
     * processReleaseWork.
     */
    static void queueRelease() {
        Handler handler = getHandler();
        synchronized (handlerLock) {
            handler.sendEmptyMessageDelayed(1, RELEASE_DELAY);
        }
    }

    /**
     * Checking sHandler before locking lets callers skip the lock when no handler exists yet.
     */
    private static void clearQueueRelease() {
        if (sHandler == null) {
            return;
        }
        synchronized (handlerLock) {
            sHandler.removeMessages(1);
        }
    }

    /**
     * Exceptions from the release are swallowed so the handler thread keeps running.
     */
    private static void processReleaseWork() {
        clearQueueRelease();
        try {
            getInstance().releaseMediaPlayer();
        } catch (Exception e) {
        }
    }

    public static NotificationSoundPlayer getInstance() {
        return NotificationSoundPlayerHolder.instance;
    }

    // 静态内部类
    public static class NotificationSoundPlayerHolder {
        private static final NotificationSoundPlayer instance = new NotificationSoundPlayer();
    }

    /**
     * Clearing the ids to 0 means a later stopPlay or stopAllPlay with a real id no longer matches
     * this sound.
     */
    final void resetPlayStatusAfterFinish() {
        mHasSoundFinishPlay = true;
        mSoundPlayHintEvent = 0;
        mSoundPlayNotifyId = 0;
    }

    /**
     * Compares Build.MANUFACTURER with DEVICE_MOTO ignoring case, so "Motorola" also returns
     * false.
     */
    private boolean useRingSound() {
        return !DEVICE_MOTO.equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static final String DEVICE_MOTO = "motorola";

    /**
     * Returns false when no sound can be resolved; otherwise returns the URI overload's result,
     * which is true unless scheduling throws.
     */
    public boolean playSound(int hintEvent, int pushNotifyId, Notification notification) {
        // Only a notification without an explicit sound that asks for the default sound gets the
        // user's default notification ringtone; with no sound and no DEFAULT_SOUND flag the URI
        // overload receives null and returns false.
        if (notification.sound ==null && (notification.defaults & Notification.DEFAULT_SOUND) != 0) {
            notification.sound = RingtoneManager.getActualDefaultRingtoneUri(SourcingBase.getInstance().getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            if (notification.sound == null) {
                return false;
            }
        }

        // Setting the temporaries and calling the URI overload under one hold keeps another
        // thread's ids from being attached to this sound.
        synchronized (LOCK) {
            mTempHintEvent = hintEvent;
            mTempNotifyId = pushNotifyId;
            return playSound(notification.sound);
        }
    }

    /**
     * Runs on the sound-player looper thread; other message codes are ignored.
     */
    public static class SoundPlayerHandler extends Handler {
        static final int MSG_RELEASE = 1;

        public SoundPlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELEASE:
                    processReleaseWork();
                    break;
            }
        }
    }

    /**
     * Returns true whether the sound was scheduled, throttled or dropped because one is still
     * playing; false only for a null URI or when scheduling throws. Playback itself happens later
     * in the job and its callbacks.
     */
    public boolean playSound(final Uri soundUri) {
        if (soundUri == null) {
            return false;
        }
        synchronized (LOCK) {
            if (mHasSoundFinishPlay) {
                long currTickCount = SystemClock.elapsedRealtime();
                // Example: a sound accepted at t=5000 ms finishes at 5400; a request at 5700 gives
                // 700 < 1000 and is skipped, one at 6000 gives 1000 and rings.
                boolean needRing = mHasSoundFinishPlay && (currTickCount - mPreRingTime) >= RING_INTERVAL;
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "playSound soundUri=" + soundUri +",needRing="+needRing);
                }
                if (needRing) {
                    ImUtils.monitorUT("PushPlayCustomSoundMonitor", new TrackMap("needRing", "true"));
                    try {
                        // Cancels a pending ten-second release so the job can reuse the prepared
                        // player instead of having it freed underneath it.
                        clearQueueRelease();
                        // Marked before the job runs so requests arriving while it is queued are
                        // already ignored.
                        mHasSoundFinishPlay = false;
                        mPreRingTime = currTickCount;
                        NotificationSoundPlayer player = this;
                        // Copied to finals because the lambda may run after a later notification
                        // call has overwritten the temporaries.
                        final int hintEventId = mTempHintEvent;
                        final int notifyId = mTempNotifyId;
                        // The job takes LOCK again because it may run while releaseMediaPlayer or
                        // another playSound call is using the player.
                        TaskFactory.forJob(() -> {
                            synchronized (LOCK) {
                            // First use or after a release: take the URI and force a fresh prepare
                            // on the existing or new player.
                            if (mSoundUri == null) {
                                mSoundUri = soundUri;
                                mIsSoundReady = false;
                                if (ImLog.debug()) {
                                    ImLog.dMsg(TAG, "load MediaPlayer");
                                }
                            } else if (!mSoundUri.toString().equals(soundUri.toString())) {
                                // The URI differs by string form, so the old player holding the
                                // previous data source is released and a fresh one is built below
                                // for the new URI.
                                mSoundUri = soundUri;
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.release();
                                    mMediaPlayer = null;
                                }

                                mIsSoundReady = false;
                            }
                            if (mMediaPlayer == null) {
                                if (ImLog.debug()) {
                                    ImLog.dMsg(TAG, "new MediaPlayer");
                                }
                                mMediaPlayer = new MediaPlayer();
                            }
                            // The ids are copied here from the temporaries set by the notification
                            // overload, as captured when the job was scheduled. stopPlay and
                            // stopAllPlay match against these values.
                            player.mSoundPlayHintEvent = hintEventId;
                            player.mSoundPlayNotifyId = notifyId;
                            // Listeners are attached in this branch before prepareAsync; the seek
                            // path below relies on those set earlier on the same player.
                            if (!mIsSoundReady) {
                                // Play on the ring stream except on Motorola devices
                                if (player.useRingSound()) {
                                    //noinspection deprecation
                                    if (ImLog.debug()) {
                                        ImLog.dMsg(TAG, "playSound useRingSound. soundUri=" + soundUri);
                                    }
                                    mMediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_RING);
                                }
                                mMediaPlayer.setDataSource(SourcingBase.getInstance().getApplicationContext(), soundUri);
                                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        mIsSoundReady = true;
                                        long playTickCount = SystemClock.elapsedRealtime();
                                        // Drops the sound when preparation finishes more than 2000
                                        // ms after the ring was accepted. Example: accepted at
                                        // t=10000, prepared at t=12500 gives 2500 > 2000, so
                                        // nothing plays and the player is queued for release.
                                        if ((playTickCount - mPreRingTime) > 2000) {
                                            if (ImLog.debug()) {
                                                ImLog.dMsg(TAG, "PreRing Time exceed 2 seconds. notifyId:" + mSoundPlayNotifyId + ",hintEvent:" + mSoundPlayHintEvent + ",uri=" + soundUri);
                                            }
                                            resetPlayStatusAfterFinish();
                                            queueRelease();
                                        } else {
                                            if (ImLog.debug()) {
                                                ImLog.dMsg(TAG, "Really playSound when onPrepared. notifyId:" + mSoundPlayNotifyId + ",hintEvent:" + mSoundPlayHintEvent + ",uri=" + soundUri);
                                            }
                                            try {
                                                mediaPlayer.start();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                            @Override
                                            public void onSeekComplete(MediaPlayer mediaPlayer) {
                                                long playTickCount = SystemClock.elapsedRealtime();
                                                // Same staleness rule for the replay path: the seek
                                                // started by seekTo(0) ends here and playback starts
                                                // only within 2000 ms of the accepted ring.
                                                if ((playTickCount - mPreRingTime) > 2000) {
                                                    if (ImLog.debug()) {
                                                        ImLog.dMsg(TAG, "SeekComplete Time exceed 2 seconds. notifyId:" + mSoundPlayNotifyId + ",hintEvent:" + mSoundPlayHintEvent + ",uri=" + soundUri);
                                                    }

                                                    resetPlayStatusAfterFinish();
                                                    queueRelease();
                                                } else {
                                                    try {
                                                        mediaPlayer.start();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                );
                                // Normal end of the sound: clears the flags so the next ring can
                                // be accepted, and frees the player ten seconds later unless
                                // another sound cancels that.
                                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        resetPlayStatusAfterFinish();
                                        if (ImLog.debug()) {
                                            ImLog.dMsg(TAG, "playSound mediaPlayer onCompletion");
                                        }
                                        queueRelease();
                                    }
                                });
                                // Preparation completes asynchronously and triggers onPrepared,
                                // which starts playback.
                                mMediaPlayer.prepareAsync();
                            } else {
                                // Already prepared: replay from the start
                                mMediaPlayer.seekTo(0);
                            }
                            return null;
                            }
                        }).onError(e -> {
                            // On job failure the player is released only if not playing, and the
                            // flags are cleared so later notifications are not blocked.
                            releaseMediaPlayer();
                            resetPlayStatusAfterFinish();
                        })
                                .execute();
                    } catch (Exception e) {
                        // Scheduling failed: clear the busy flag set above so the next request can
                        // ring.
                        resetPlayStatusAfterFinish();
                        return false;
                    }
                } else {
                    // Throttled request: reported to monitoring with needRing false and still
                    // counted as handled.
                    ImUtils.monitorUT("PushPlayCustomSoundMonitor", new TrackMap("needRing", "false"));
                    if (ImLog.debug()) {
                        ImLog.dMsg(TAG, "playSound needRing false !!!,uri=" + soundUri);
                    }
                }
            } else if (ImLog.debug()) {
                // A sound is still playing, so the request is dropped; it is logged only when
                // debug logging is on.
                ImLog.eMsg(TAG, "playSound. Sound playing...soundUri=" + soundUri);
            }
        }
        return true;
    }

    /**
     * Runs from the delayed release message and from job errors.
     */
    public void releaseMediaPlayer() {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "releaseMediaPlayer");
        }
        synchronized (LOCK) {
            try {
                // A playing player is kept, so a release that lands mid-sound does nothing; the
                // completion callback queues another one.
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    mSoundUri = null;
                    mIsSoundReady = false;

                    resetPlayStatusAfterFinish();
                }
            } catch (Throwable throwable) {
                // If isPlaying or release throws, the references are dropped anyway and the state
                // reset so the next sound starts with a new player.
                mMediaPlayer = null;
                mSoundUri = null;
                mIsSoundReady = false;

                resetPlayStatusAfterFinish();
            }
        }
    }

    /**
     * Not synchronized on LOCK. Acts only when the player is playing and hintEvent equals the one
     * recorded by the job; it pauses rather than releases, so a later ring for the same URI
     * replays via seekTo(0).
     */
    public void stopAllPlay(int hintEvent) {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() && hintEvent == mSoundPlayHintEvent) {
                mMediaPlayer.pause();
                resetPlayStatusAfterFinish();
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "stopAllPlay hintEvent=" + hintEvent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as stopAllPlay but matched on the notification id recorded for the sound; exceptions
     * from the player are swallowed.
     */
    public void stopPlay(int notifyId) {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying() && notifyId == mSoundPlayNotifyId) {
                mMediaPlayer.pause();
                resetPlayStatusAfterFinish();
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "stopPlay notifyId=" + notifyId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Private so the holder's instance, created when getInstance first loads the holder class, is
     * the only one.
     */
    private NotificationSoundPlayer() {
    }
}
