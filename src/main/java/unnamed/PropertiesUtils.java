/*
 * Static helpers that move key-value data between string arrays, UTF-8 streams, files, Properties
 * and Map.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesUtils {


  /**
   * 将数组的键/值对转换为Properties
   */
  public static Properties toProperties(String[] names, String[] values) {
    Properties properties = new Properties();
    if (names == null || values == null) {
      return properties;
    }
    // Pairs are matched by index up to the shorter array, so three names and two values yield at
    // most two entries. A repeated name keeps its last non-empty value.
    int size = Math.min(names.length, values.length);
    for (int i = 0; i < size; i++) {
      if (TextUtils.isEmpty(names[i]) || TextUtils.isEmpty(values[i])) {
        continue;
      }
      properties.put(names[i], values[i]);
    }
    return properties;
  }

  /**
   * 从输入流中按UTF-8读取Properties
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static Properties loadProperties(Context context, InputStream in) {
    Properties properties = new Properties();
    try {
      // Reading through a UTF-8 reader avoids the ISO-8859-1 default of
      // Properties.load(InputStream). The stream is not closed here.
      InputStreamReader tempInputStreamReader = new InputStreamReader(in, "UTF-8");
      // Any read or encoding failure is swallowed, which leaves the entries read so far or an
      // empty Properties.
      properties.load(tempInputStreamReader);
    } catch (Exception e) {
    }
    return properties;
  }

  /**
   * @param path 全路径
   */
  public static void storeProperties(Context context, String path, Properties properties) {
    OutputStream out = null;
    try {
      // Passing false truncates and overwrites any existing file. store writes an empty comment
      // line and a timestamp line before the entries.
      out = new FileOutputStream(path, false);
      properties.store(out, "");
    } catch (Exception e) {
      // Failures surface as unchecked exceptions, while an error on close is ignored.
      throw new RuntimeException(e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * 展开Properties的键值对，始终返回null
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static String flattenProperties(Properties properties) {
    if (properties != null && properties.size() > 0) {
      String[] proStrings = new String[properties.size()];
      String p = properties.toString();

      int ii = 0;
      for (String key : properties.stringPropertyNames()) {
        proStrings[ii] = key + properties.getProperty(key);
        ii++;
      }
    }
    return null;
  }

  /**
   * 将Properties转换为Map
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static Map<String, String> toMap(Properties properties) {
    Map<String, String> map = new HashMap<>();
    if (properties == null || properties.size() <= 0) {
      return map;
    }
    // stringPropertyNames also includes defaults and skips entries whose key or value is not a
    // String.
    for (String key : properties.stringPropertyNames()) {
      map.put(key, properties.getProperty(key));
    }
    return map;
  }
}
