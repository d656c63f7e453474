/*
 * Stores per-user quick-reply texts in the local "_tb_fast_reply" table through the shared
 * SQLiteOpenManager. The singleton registers itself with EventRegistry when it is first created.
 * As an ApiTableClazzDeclare it reports FastReplyColumns as its table declaration.
 * loadFastReplyList reads id, content and type for one user; the save, edit and remove methods
 * write rows by user or by row id. The list form of save wraps all of its inserts in one
 * transaction.
 */
package com.alibaba.hermes.im.sdk.biz;

import android.alibaba.hermesbase.pojo.FastReplyModel;
import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.cache.core.db.ApiTableClazzDeclare;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;

import com.alibaba.hermes.im.ImDatabaseConstants;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventRegistry;

public class BizFastReply implements ApiTableClazzDeclare {
    public static BizFastReply getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        private static final BizFastReply INSTANCE = new BizFastReply();

        private SingletonHolder() {
        }
    }

    private BizFastReply() {
        // Registration runs once, because this private constructor runs only when the holder is
        // initialized.
        EventRegistry.getInstance().register(this);
    }

    public List<FastReplyModel> loadFastReplyList(String userId) {
        List<FastReplyModel> fastReplyList = null;
        // The column order in this SELECT sets the cursor indexes read below: 0 is id, 1 is
        // content and 2 is type.
        final String sql = new StringBuilder().append("SELECT ")
                .append("_id").append(", ")
                .append("_content").append(", ")
                .append("_type")
                .append(" FROM ").append("_tb_fast_reply")
                .append(" WHERE ").append("_user_id").append(" = ?").toString();

        Cursor cursor = null;
        try {
            fastReplyList = new ArrayList<>();
            final SQLiteOpenManager sqLiteOpenManager = SQLiteOpenManager.getInstance();
            // userId is bound as a query argument rather than joined into the SQL text.
            cursor = sqLiteOpenManager.rawQuery(sql, new String[]{userId});
            while (cursor.moveToNext()) {
                int index = 0;
                FastReplyModel model = new FastReplyModel();
                // index++ walks columns 0, 1 and 2 in the order they are selected; reordering the
                // SELECT means reordering these reads.
                model.setId(cursor.getString(index++));
                model.setFastReplyContent(cursor.getString(index++));
                model.setType(cursor.getInt(index++));
                // The user id is not selected from the table; it is copied from the argument.
                model.setUserId(userId);
                fastReplyList.add(model);
            }
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            // Any failure, even after some rows have been read, returns a new empty list instead
            // of a partial one.
            return new ArrayList<>(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fastReplyList;
    }

    public void saveFastReply(String userId, int type, List<String> userInputContentList) {
        // A null user, or a null or empty list, makes the call a no-op and opens no transaction.
        if (userId == null || userInputContentList == null || userInputContentList.isEmpty()) {
            return;
        }

        final SQLiteOpenManager sqLiteOpenManager = SQLiteOpenManager.getInstance();
        // One transaction covers every item. setTransactionSuccessful is reached only if every
        // insert returns, and endTransaction in finally always closes the transaction.
        sqLiteOpenManager.beginTransaction();
        try {
            for (String item : userInputContentList) {
                ContentValues values = new ContentValues();
                values.put("_content", item);
                values.put("_type", type);
                values.put("_user_id", userId);

                // No where clause is passed and _id is not set, so each item is written with the
                // same type and user id.
                sqLiteOpenManager.insertOrUpdate("_tb_fast_reply", values, null, null);
            }
            sqLiteOpenManager.setTransactionSuccessful();
        } finally {
            sqLiteOpenManager.endTransaction();
        }
    }

    public void saveFastReply(FastReplyModel model) {
        if (model == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_content", model.getFastReplyContent());
        values.put("_type", model.getType());
        values.put("_user_id", model.getUserId());

        // Only content, type and user id are written, with no where clause; the model's id is not
        // passed.
        SQLiteOpenManager.getInstance().insertOrUpdate("_tb_fast_reply", values, null, null);
    }
    
    public void removeFastReply(FastReplyModel model) {
        if (model == null) {
            return;
        }
        // Deletes by row id alone, so the model's user id does not narrow the delete.
        SQLiteOpenManager.getInstance().delete("_tb_fast_reply", "_id=?", new String[]{model.getId()});
    }

    public void editFastReply(FastReplyModel model) {
        if (model == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_content", model.getFastReplyContent());
        values.put("_type", model.getType());
        values.put("_user_id", model.getUserId());

        // Targets the row whose _id equals the model's id and writes its content, type and user
        // id.
        SQLiteOpenManager.getInstance().insertOrUpdate("_tb_fast_reply", values, "_id=?", new String[]{model.getId()});
    }

    @Override
    public ArrayList<Class<?>> getTableClazzDeclare() {
        // Builds a new list on every call.
        ArrayList<Class<?>> result = new ArrayList<>();
        result.add(ImDatabaseConstants.FastReplyColumns.class);
        return result;
    }
}
