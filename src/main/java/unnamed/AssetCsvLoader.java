/*
 * Reads a CSV file from the app assets through CsvFiles and turns it into a map from each row key
 * to that row's column-to-value map. Each row is indexed twice, once by its "_key" column and once
 * by its "_AndroidKey" column. An unsupported file, a read failure or a row whose width differs
 * from the header yields null rather than a partial table.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从Asset文件夹加载CSV表格
 */
public class AssetCsvLoader{

    public Map<String, Map<String, String>> load(Context context, String filename) {
        return loadTable(context, filename);
    }

    /**
     * 从Asset中的CSV文件加载数据，按"_key"与"_AndroidKey"列建立索引
     */
    public final Map<String, Map<String, String>> loadTable(Context context, String filename) {

        if (!CsvFiles.isSupportedFile(filename)) {
            return null;
        }

        // If reading the header throws, header stays this empty array, so any non-empty row then
        // fails the width check below.
        String[] header = new String[0];
        try {
            if (context != null && context.getAssets() != null) header = CsvFiles.readHeader(context.getAssets().open(filename));
        } catch (Exception e) {
        } finally {
            if (null == header) return null;
        }

        List<String[]> rows = null;
        try {
            if (context != null && context.getAssets() != null)rows = CsvFiles.readRows(context.getAssets().open(filename));
        } catch (Throwable t) {
            return null;
        }

        if (null == rows) return null;

        Map<String, Map<String, String>> map = new HashMap<>();
        for (String[] values : rows) {
            // A single malformed row discards the whole table.
            if (header.length != values.length) {
                return null;
            }
            putRow(map, header, values, "_key");
            putRow(map, header, values, "_AndroidKey");
        }

        return map;
    }

    public final void putRow(Map<String, Map<String, String>> map, String[] header, String[] values, String keyName) {
        Map<String, String> dic = new HashMap<>();
        String key = null;
        // Only the first column named keyName supplies the key. Every column with that name is
        // left out of the row map, while the other key column stays in it.
        for (int i = 0; i < header.length; i++) {
            if (!keyName.equals(header[i])) {
                dic.put(header[i], values[i]);
            } else if (key == null) {
                key = values[i];
            }
        }
        if (!TextUtils.isEmpty(key)) {
            // Surrounding brackets are stripped, so "[title]" is stored under "title". Rows with a
            // missing or empty key are skipped, and a later row with the same key replaces an
            // earlier one.
            String finalkey = (key.startsWith("[") && key.endsWith("]")) ? key.substring(1, key.length() - 1) : key;
            map.put(finalkey, dic);
        }
    }
}
