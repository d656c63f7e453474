package unnamed;

import android.alibaba.support.base.activity.toolbox.data.model.AlbumItem;
import android.app.Activity;

import java.util.List;

/**
 * Lists the albums of the device's media store for the picker's album list.
 */
public abstract class AlbumLoader {

    public static AlbumLoader getInstance(Activity activity) {
        return new MediaStoreAlbumLoader(activity);
    }

    /**
     * The albums, newest first; null when the media store gives no cursor.
     */
    public abstract List<AlbumItem> loadAlbums(boolean containImageAndVideo);
}
