/*
 * Mutable holder for the three per-conversation flags returned by the server status query.
 * AccioInquiryManager.queryStatus copies auto-follow, show and has-task into its caches and
 * preferences, and logs this object's toString in debug mode on success.
 */
package com.alibaba.hermes.im.accioinquiry;

public class AccioInquiryStatus {

    private boolean autoFollow;
    private boolean show;
    private boolean hasTask;

    public AccioInquiryStatus(boolean autoFollow, boolean show, boolean hasTask) {
        this.autoFollow = autoFollow;
        this.show = show;
        this.hasTask = hasTask;
    }

    public boolean isAutoFollow() {
        return autoFollow;
    }

    public boolean isHasTask() {
        return hasTask;
    }

    public boolean isShow() {
        return show;
    }

    public void setAutoFollow(boolean autoFollow) {
        this.autoFollow = autoFollow;
    }

    public void setHasTask(boolean hasTask) {
        this.hasTask = hasTask;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * Lists all three flags for log messages.
     */
    @Override
    public String toString() {
        return "AccioInquiryStatus{"
                + "autoFollow="
                + autoFollow
                + ", show="
                + show
                + ", hasTask="
                + hasTask
                + '}';
    }
}
