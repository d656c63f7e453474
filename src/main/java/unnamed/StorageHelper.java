/*
 * Deprecated static shortcuts that store and read string values by key through PreferenceHelper.
 */
package unnamed;

import android.content.Context;

@Deprecated
public class StorageHelper {

  public static void setValue(Context cxt, String key, String value) {
    PreferenceHelper.putString(cxt, key, value);
  }

  public static String getValue(Context cxt, String key) {
    return PreferenceHelper.getString2(cxt, key);
  }
}
