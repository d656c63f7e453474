/*
 * Holds badge state for the whole process in one lazily created instance. It keeps three
 * string-keyed stores: unread counts, the last update as a pair of an int state and a long
 * timestamp, and a map of extras that is set as a whole. The constants name pages and states, and
 * each LEVEL_ZERO to LEVEL_TWO has the same value as the matching STATE constant.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ChatBadgeCache {

    public static final String PAGE_INQUIRY_DETAIL = "inquiry_detail";
    public static final String PAGE_HOME = "home";
    public static final String PAGE_PRODUCT_DETAIL = "product_detail";
    public static final String PAGE_CHAT_LIST = "chat_list";
    public static final String PAGE_CHAT = "chat";
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int LEVEL_ZERO = STATE_ZERO;
    public static final int LEVEL_ONE = STATE_ONE;
    public static final int LEVEL_TWO = STATE_TWO;
    public static final int LEVEL_THREE = 3;

    public static ChatBadgeCache instance;
    public Map<String, Integer> unreadCounts = new HashMap<>();
    public Map<String, Pair<Integer, Long>> lastUpdates = new HashMap<>();
    public Map<String, String> extras;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ChatBadgeCache getInstance() {
        if (instance == null) {
            instance = new ChatBadgeCache();
        }
        return instance;
    }

    /**
     * Returns null until setExtras has been called, and after that the map exactly as it was
     * passed in.
     */
    @Nullable
    public Map<String, String> getExtras() {
        return this.extras;
    }

    public int getUnreadCount(String key) {
        Integer count = unreadCounts.get(key);
        // A key that was never set counts as 0 unread, so callers cannot tell it apart from a key
        // that was reset.
        return count != null ? count : STATE_ZERO;
    }

    public Pair<Integer, Long> getLastUpdate(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return lastUpdates.get(key);
    }

    public void setUnreadCount(String key, int value) {
        unreadCounts.put(key, value);
    }

    /**
     * Empty or null keys are dropped without notice; unlike setUnreadCount, this method stores
     * nothing for them.
     */
    public void setLastUpdate(String key, int state, long timestamp) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        Pair<Integer, Long> pair = new Pair<>(state, timestamp);
        lastUpdates.put(key, pair);
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void resetUnreadCount(String key) {
        setUnreadCount(key, STATE_ZERO);
    }
}
