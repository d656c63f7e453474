/*
 * Lazily opens the private "deviceevaluator" shared preferences and caches them in a static field.
 * It also creates and caches one shared editor for them, each object on its first request.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;

public class DevicePrefs {
  public static SharedPreferences prefs;
  public static SharedPreferences.Editor editor;

  public static SharedPreferences.Editor getEditor() {
    initEditor();
    return editor;
  }

  public static SharedPreferences getPrefs() {
    initPrefs();
    return prefs;
  }

  public static void initEditor() {
    if (editor == null) {
      initPrefs();
      editor = prefs.edit();
    }
  }

  public static void initPrefs() {
    if (prefs == null) {
      // AppContextHolder.context must be set before the first call, otherwise this line throws
      // NullPointerException.
      prefs = AppContextHolder.context.getSharedPreferences("deviceevaluator", Activity.MODE_PRIVATE);
    }
  }
}
