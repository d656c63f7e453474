/*
 * Trims the chat-object history table. Each overload counts the rows by _login_id and deletes only
 * when the count exceeds a threshold. It then removes rows whose _update_time is at or before a
 * cutoff, so the table can stay above the threshold if the rows are recent.
 */
package com.alibaba.hermes.im.util;

import android.database.Cursor;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;

import com.alibaba.openatm.util.ImLog;

public class ChatObjectDbManager {
    /**
     * 7776000000 ms is 90 days (90 × 86,400,000).
     */
    private static final long EXPIRE_TIME = 7776000000L;

    private ChatObjectDbManager() {
    }

    /**
     * Fixed threshold of 400 rows with a 90-day cutoff. If the count query throws, count stays 0
     * and nothing is deleted.
     */
    public static void removeOldHistory() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT (").append("_login_id").append(")");
        sql.append(" FROM ").append("_chat_object_history");
        SQLiteOpenManager manager = SQLiteOpenManager.getInstance();
        int count = 0;
        Cursor c = null;
        try {
            c = manager.rawQuery(sql.toString(), null);
            // COUNT returns one row, so the loop just reads that single value.
            while (c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
            ImLog.debug();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (count > 400) {
            manager.delete("_chat_object_history", "_update_time<= ?", new String[]{String.valueOf(System.currentTimeMillis() - EXPIRE_TIME)});
        }
    }

    /**
     * Caller-supplied threshold with a 180-day cutoff (15552000000 ms). A failed count leaves
     * count at 0, so nothing is deleted for any non-negative maxCount.
     */
    public static void removeOldHistory(int maxCount) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT (").append("_login_id").append(")");
        sql.append(" FROM ").append("_chat_object_history");
        SQLiteOpenManager manager = SQLiteOpenManager.getInstance();
        int count = 0;
        Cursor c = null;
        try {
            c = manager.rawQuery(sql.toString(), null);
            while (c.moveToNext()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
            Throwable throwable = e;
            if (ImLog.debug()) {
                ImLog.e("ChatObjectDbManager", "removeOldHistory error=" + throwable.getMessage());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (count > maxCount) {
            manager.delete("_chat_object_history", "_update_time<= ?", new String[]{String.valueOf(System.currentTimeMillis() - 15552000000L)});
        }
    }
}
