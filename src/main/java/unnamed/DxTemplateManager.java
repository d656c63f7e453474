/*
 * Keeps an in-memory map from scene to DX template model, mirrored in the _dx_template_info SQLite
 * table whose column class this class declares to the database layer. loadAsync runs as a
 * background job. It first reloads the map from the table, then sends the current scene-to-name
 * pairs as JSON to the repository and writes whatever comes back into the table. Saved rows reach
 * the map only on a later loadFromDatabase, because saveToDatabase does not touch the map. The
 * singleton registers itself with EventRegistry when it is built.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.nirvana.core.async.Async;
import android.nirvana.core.cache.core.db.ApiTableClazzDeclare;
import android.nirvana.core.cache.core.db.SQLiteOpenManager;
import android.text.TextUtils;

import com.galnetra.android.AccioUIDbTables;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DxTemplateManager implements ApiTableClazzDeclare{
    /**
     * Keyed by scene. The map is concurrent so that getTemplate can run while a reload is
     * replacing entries.
     */
    public final Map<String, DXTemplateModel> templates = new ConcurrentHashMap<>(8);

    /**
     * Holder idiom: INSTANCE is created on the first use of getInstance, and class-initialization
     * locking ensures only one instance exists.
     */
    public static final class InstanceHolder {
        public static final DxTemplateManager INSTANCE = new DxTemplateManager();

        public static DxTemplateManager getInstance() {
            return INSTANCE;
        }
    }

    public static DxTemplateManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public DxTemplateManager() {
        EventRegistry.getInstance().register(this);
    }


    /**
     * Produces one property per template, mapping scene to template name. A single model with
     * scene "home" and name "card" gives {"home":"card"}.
     */
    public final String toJsonString() {
        JSONObject result = new JSONObject();
        for (DXTemplateModel dxTemplateModel: templates.values()) {
            result.put(dxTemplateModel.scene, dxTemplateModel.templateName);
        }
        return result.toString();
    }

    public DXTemplateModel getTemplate(String type){
        // A null or empty type returns null before the lookup, which also keeps a null key away
        // from ConcurrentHashMap.get.
        if(TextUtils.isEmpty(type) ){
            return null;
        }
        DXTemplateModel result = templates.get(type);
        return result;
    }
    /***
     * 从数据库加载
     */
    @SuppressLint("Range")
    public final void loadFromDatabase() {
        // Rows are gathered first, then swapped in so the map matches the table without an empty
        // window. Rows with an empty scene are skipped, and a repeated scene keeps the last row.
        Map<String, DXTemplateModel> loaded = new HashMap<>();
        Cursor cursor = SQLiteOpenManager.getInstance().rawQuery("select * from _dx_template_info");
        // Column indexes are looked up once before the loop. getColumnIndex can return -1, and
        // that is what the Range lint suppression on the method covers.
        int scene = cursor.getColumnIndex("_scene");
        int templateName = cursor.getColumnIndex("_template_name");
        int templateBin = cursor.getColumnIndex("_template_bin");

        if (cursor.moveToFirst()) {
            do {
                DXTemplateModel template = new DXTemplateModel(cursor.getString(scene),
                        cursor.getString(templateName), cursor.getString(templateBin));
                if (!TextUtils.isEmpty(template.scene)) {
                    loaded.put(template.scene, template);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        templates.putAll(loaded);
        // Removing through keySet writes through to the backing map and drops the scenes that are
        // no longer in the table.
        templates.keySet().retainAll(loaded.keySet());
    }

    public void loadAsync(){
        Async.forJob(()-> {
            loadFromDatabase();
            // The order matters here: the database load fills the map before toJsonString reads
            // it, so the request reports what is stored locally.
            saveToDatabase(DxTemplateRepository.getInstance().fetchTemplates(toJsonString()));
            return null;
        }).execute();
    }

    /***
     * 保存到数据库
     */
    public final void saveToDatabase(List<DXTemplateModel> dataList) {
        // A null or empty list returns before any transaction is opened.
        if (dataList == null || dataList.isEmpty()){
            return;
        }
        SQLiteOpenManager sqLiteOpenManager = SQLiteOpenManager.getInstance();
        sqLiteOpenManager.beginTransaction();
        // Rows are matched on _scene through this selection, with each model's scene as the
        // argument.
        String condition = " " + "_scene" + "=?";
        try {
            for (DXTemplateModel dbEntity : dataList) {
                ContentValues cv = new ContentValues();
                cv.put("_scene", dbEntity.scene);
                cv.put("_template_name", dbEntity.templateName);
                cv.put("_template_bin", dbEntity.templateBin);
                sqLiteOpenManager.insertOrUpdate("_dx_template_info", cv, condition,
                        new String[]{dbEntity.scene});
            }
            // An exception in any row skips setTransactionSuccessful and is swallowed, while
            // endTransaction still runs in finally.
            sqLiteOpenManager.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            sqLiteOpenManager.endTransaction();
        }
    }

    @Override
    public ArrayList<Class<?>> getTableClazzDeclare() {
        ArrayList<Class<?>> list = new ArrayList<>();
        list.add(AccioUIDbTables.DXTemplateColumns.class);
        return list;
    }
}
