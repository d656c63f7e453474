/*
 * String keys for the scene and app update info entries.
 */
package unnamed;

public class UpdateKeys {

    public static final String KEY_SCENE = "scene";
    public static final String KEY_APP_UPDATE_INFO = "appUpdateInfo";
}
