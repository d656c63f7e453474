/*
 * Persists retry items as rows of the _validator_retry_view table through the shared
 * SQLiteOpenManager and reads them back. Each row stores the item's data as JSON together with its
 * class name, retry count and wake-up time, and reading rebuilds the data with Class.forName and
 * JsonMapper. getNext hands out the earliest decodable row by wake-up time, blocking the calling
 * thread until that time, while update and remove address rows by id. A shared instance is created
 * when the class loads and registers itself with EventRegistry from its constructor.
 */
package unnamed;

import android.alibaba.support.retry.IRetryStorage;
import android.alibaba.support.retry.RetryDatabaseConstants;
import android.alibaba.support.retry.pojo.RetryItem;
import android.alibaba.track.TrackModule;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nirvana.core.cache.core.db.ApiTableClazzDeclare;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.network.util.LogUtil;

import java.util.ArrayList;

/**
 * 数据库存储
 */
public class RetryDatabaseStorage implements IRetryStorage, ApiTableClazzDeclare {

    /**
     * Log tag for every debug message written here.
     */
    public static final String TAG = "BizRetry";

    /**
     * Created eagerly at class load, so the constructor's registration runs as soon as the class
     * is first used.
     */
    public static RetryDatabaseStorage INSTANCE = new RetryDatabaseStorage();

    /**
     * Every construction registers the new object with EventRegistry, including any instance made
     * outside getInstance.
     */
    public RetryDatabaseStorage() {
        EventRegistry.getInstance().register(this);
    }

    public static RetryDatabaseStorage getInstance() {
        return INSTANCE;
    }

    @Override
    public long save(RetryItem retryItem) {
        // Returns whatever insertItem returns: -1 when the data yields no JSON, otherwise the
        // saveOrUpdate result.
        return insertItem(SQLiteOpenManager.getInstance(), retryItem);
    }

    @Override
    public boolean update(RetryItem retryItem) {
        return updateItem(retryItem);
    }

    @Override
    public boolean remove(RetryItem retryItem) {
        String table = "_validator_retry_view";
        long id = retryItem.id;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        // Deletes by primary key only; any non-negative result, including 0, is reported as
        // success.
        long result = SQLiteOpenManager.getInstance().delete(table, selection, selectionArgs);
        if (TrackModule.debug) {
            LogUtil.d(TAG, "remove  result" + (result >= 0 ? "success " : "failed ") + retryItem);
        }
        return result >= 0;
    }

    @Override
    public void init(Context context) {

    }

    @NonNull
    @Override
    public RetryItem getNext() throws Exception {
        // May be null when queryFirstItem finds no decodable row, in which case nothing sleeps and
        // null is returned.
        RetryItem retryItem = queryFirstItem();
        //时间没到睡眠
        if (retryItem != null) {
            long currentTime = System.currentTimeMillis();
            if (retryItem.wakeUpTime > currentTime) {
                if (TrackModule.debug) {
                    LogUtil.d(TAG, "first item wake up time not reached ,sleep " + (retryItem.wakeUpTime - currentTime));
                }
                //线程睡眠一段时间
                Thread.sleep(retryItem.wakeUpTime - currentTime);
            } else {
                // Logged regardless of TrackModule.debug, unlike the other messages here.
                LogUtil.d(TAG, "first item wake up time reached");
            }
        }
        return retryItem;
    }


    public RetryItem queryFirstItem() {
        RetryItem retryItem = null;
        Cursor cursor = SQLiteOpenManager.getInstance()
                .rawQuery("SELECT * FROM _validator_retry_view ORDER BY _wake_up_time  ASC LIMIT 10");
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int idIndex = -1;
                int clazzIndex = -1;
                int jsonIndex = -1;
                int retrySizeIndex = -1;
                int wakeUpTimeIndex = -1;
                String json = null;
                String clazzName = null;
                while (!cursor.isAfterLast()) {
                    // Column indexes are looked up once, on the first row, and reused for the rest
                    // of the cursor.
                    if (idIndex == -1) {
                        idIndex = cursor.getColumnIndex("_id");
                        clazzIndex = cursor.getColumnIndex("_clazz");
                        jsonIndex = cursor.getColumnIndex("_object_json");
                        retrySizeIndex = cursor.getColumnIndex("_retry_size");
                        wakeUpTimeIndex = cursor.getColumnIndex("_wake_up_time");
                    }
                    try {
                        retryItem = new RetryItem();
                        retryItem.id = cursor.getLong(idIndex);
                        retryItem.retryTime = cursor.getInt(retrySizeIndex);
                        retryItem.wakeUpTime = cursor.getLong(wakeUpTimeIndex);
                        clazzName = cursor.getString(clazzIndex);
                        json = cursor.getString(jsonIndex);
                        // An unknown stored class name or JSON that does not fit it throws into
                        // the catch below.
                        retryItem.data = JsonMapper.json2pojo(json, Class.forName(clazzName));
                    } catch (Throwable e) {
                        // A failed row is reported and skipped; the event carries the error, class
                        // name and JSON, while its wakeUpTime, retrySize and id fields are sent as
                        // -1.
                        retryItem = null;
                        MonitorTrackInterface.getInstance().sendEvent("retryQueryItemException",
                                new TrackMap("error", String.valueOf(e.getMessage()))
                                        .addMap("clazzName", String.valueOf(clazzName))
                                        .addMap("json", String.valueOf(json))
                                        .addMap("wakeUpTime", String.valueOf(-1))
                                        .addMap("retrySize", String.valueOf(-1))
                                        .addMap("id", String.valueOf(-1)));
                    }
                    // Stops at the first row that decoded; finally still closes the cursor.
                    if (retryItem != null) {
                        break;
                    }
                    cursor.moveToNext();
                }

            } finally {
                cursor.close();
            }
        }
        return retryItem;
    }

    @Deprecated
    public final ArrayList<RetryItem> queryAllItems() {
        Cursor cursor = SQLiteOpenManager.getInstance().rawQuery("SELECT * FROM _validator_retry_view");
        ArrayList<RetryItem> itemArrayList = new ArrayList<>();
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int idIndex = -1;
                int clazzIndex = -1;
                int jsonIndex = -1;
                int retrySizeIndex = -1;
                int wakeUpTimeIndex = -1;
                RetryItem retryItem = null;
                while (!cursor.isAfterLast()) {
                    if (idIndex == -1) {
                        idIndex = cursor.getColumnIndex("_id");
                        clazzIndex = cursor.getColumnIndex("_clazz");
                        jsonIndex = cursor.getColumnIndex("_object_json");
                        retrySizeIndex = cursor.getColumnIndex("_retry_size");
                        wakeUpTimeIndex = cursor.getColumnIndex("_wake_up_time");
                    }
                    String clazzName = null;
                    String json = null;
                    try {
                        retryItem = new RetryItem();
                        retryItem.id = cursor.getLong(idIndex);
                        retryItem.retryTime = cursor.getInt(retrySizeIndex);
                        retryItem.wakeUpTime = cursor.getLong(wakeUpTimeIndex);
                        clazzName = cursor.getString(clazzIndex);
                        json = cursor.getString(jsonIndex);
                        retryItem.data = JsonMapper.json2pojo(json, Class.forName(clazzName));
                    } catch (Throwable e) {
                        MonitorTrackInterface.getInstance().sendEvent("retryException",
                                new TrackMap("error", String.valueOf(e.getMessage()))
                                        .addMap("clazzName", String.valueOf(clazzName))
                                        .addMap("json", String.valueOf(json))
                                        .addMap("wakeUpTime", String.valueOf(-1))
                                        .addMap("retrySize", String.valueOf(-1))
                                        .addMap("id", String.valueOf(-1)));
                    }
                    itemArrayList.add(retryItem);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return itemArrayList;
    }

    @Override
    public boolean hadMore() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = SQLiteOpenManager.getInstance().rawQuery("SELECT * FROM _validator_retry_view");
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0;
    }


    public final long insertItem(SQLiteOpenManager db, RetryItem item) {
        ContentValues ctv = new ContentValues();
        // item.data must be non-null, as its class name is read first; this name is what the query
        // methods later load with Class.forName.
        String clazz = item.data.getClass().getName();
        String json = null;
        try {
            json = JsonMapper.getJsonString(item.data);
        } catch (Exception e) {
        }
        // Serialization errors are swallowed, so a thrown exception and an empty JSON string both
        // end here with -1 and nothing written.
        if (TextUtils.isEmpty(json)) {
            return -1;
        }
        ctv.put("_clazz", clazz);
        ctv.put("_object_json", json);
        ctv.put("_retry_size", item.retryTime);
        ctv.put("_wake_up_time", item.wakeUpTime);
        long result = db.saveOrUpdate("_validator_retry_view", ctv, null, null);
        if (TrackModule.debug) {
            LogUtil.d(TAG, "add  id " + result + "   " + item);
        }
        return result;
    }


    public final boolean updateItem(RetryItem item) {
        ContentValues ctv = new ContentValues();
        // The row is matched by item.id, so the item must carry the id of an existing row, as the
        // query methods set it.
        String id = String.valueOf(item.id);
        String clazz = item.data.getClass().getName();
        String json = null;
        try {
            json = JsonMapper.getJsonString(item.data);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(json)) {
            // Returns false only when the data yields no JSON.
            return false;
        }
        ctv.put("_clazz", clazz);
        ctv.put("_object_json", json);
        ctv.put("_retry_size", item.retryTime);
        ctv.put("_wake_up_time", item.wakeUpTime);
        String selection = "_id=?";
        String[] selectionArgs = {id};
        long result = SQLiteOpenManager.getInstance().saveOrUpdate("_validator_retry_view", ctv, selection, selectionArgs);
        if (TrackModule.debug) {
            LogUtil.d(TAG, "update result " + (result >= 0 ? "success " : "failed ") + item);
        }
        // Returns true whether or not saveOrUpdate succeeded; its result only feeds the debug log.
        return true;
    }


    @Override
    public ArrayList<Class<?>> getTableClazzDeclare() {
        ArrayList<Class<?>> tables = new ArrayList<>();
        tables.add(RetryDatabaseConstants.RetryViewColumns.class);
        return tables;
    }
}
