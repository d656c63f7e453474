// Stand-in for the cloud-meeting module's entry: the Aliyun RTC/player native libraries are never
// installed here, so the module reports the SDK as absent.
package com.alibaba.icbu.cloudmeeting.base;

public class CloudMeetingInterface {

    private static final CloudMeetingInterface INSTANCE = new CloudMeetingInterface();

    public static CloudMeetingInterface getInstance() {
        return INSTANCE;
    }

    public boolean isAliyunSdkInstalled() {
        return false;
    }

    /** Where the downloaded RTC libraries would be: none here. */
    public String getAliyunRtcSoDirectory() {
        return null;
    }

    /** A dynamic install of the RTC libraries; there is no feature delivery here, so nothing starts. */
    public void doAliRtcSoDynamicInstall(Object callback, boolean showDialog) {
    }

    /** A meeting call starting or ending (no meeting ever runs here, so none is reported). */
    public interface OnCallStateListener {
        void onCallStarted(String meetingCode);

        void onCallEnded(String meetingCode);
    }

    private final java.util.List<OnCallStateListener> callStateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addCallStateListener(OnCallStateListener listener) {
        if (listener != null) callStateListeners.add(listener);
    }

    public void removeCallStateListener(OnCallStateListener listener) {
        callStateListeners.remove(listener);
    }
}
