/*
 * Base class for page-tracking strategies. A subclass must answer the activity-created and
 * fragment-attached callbacks. It may also override hooks that turn a PageInfo into parameter maps
 * for enter, leave, duration, status, click, show, resume, pause and custom events. Every build
 * hook returns null and onFragmentViewCreated returns false by default, so a subclass supplies
 * only the events it needs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Map;

public abstract class PageTracker {
    /**
     * 用于描述 PageInfo
     */
    public String describePage(@Nullable PageInfo pageInfo) {
        // A null PageInfo is described as "unknown".
        return pageInfo != null ? pageInfo.getPageName() : "unknown";
    }

    /**
     * 是否启用此 PageTracker
     */
    public boolean isEnabled() {
        return true;
    }

    public abstract boolean trackActivityCreated(Activity activity, Bundle savedInstanceState);

    public abstract boolean trackFragmentAttached(FragmentManager fm, Fragment parentFragment, Context context);

    /**
     * Returns false unless a subclass overrides it to react when a fragment's view is created.
     */
    public boolean onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle savedInstanceState) {
        return false;
    }

    public Map<String,String> buildEnterParams(PageInfo pageInfo, long duration) {
        return null;
    }

    /**
     * Unlike the other builders, this one receives an event type and a raw map with Object values,
     * while its result must hold String values.
     */
    public Map<String,String> buildCustomParams(PageInfo pageInfo, String eventType, Map<String, Object> params, long timestamp) {
        return null;
    }

    public Map<String,String> buildLeaveParams(PageInfo pageInfo, long duration) {
        return null;
    }

    public Map<String,String> buildDurationParams(PageInfo pageInfo, long duration) {
        return null;
    }

    public Map<String,String> buildStatusParams(PageInfo pageInfo, int oldStatus) {
        return null;
    }

    public Map<String,String> buildClickParams(PageInfo pageInfo, long timestamp) {
        return null;
    }

    public Map<String,String> buildShowParams(PageInfo pageInfo, long timestamp) {
        return null;
    }

    public Map<String,String> buildResumeParams(PageInfo pageInfo, long timestamp) {
        return null;
    }

    public Map<String,String> buildPauseParams(PageInfo pageInfo, long timestamp) {
        return null;
    }

    public Map<String,String> buildPageParams(PageInfo pageInfo) {
        return null;
    }
}
