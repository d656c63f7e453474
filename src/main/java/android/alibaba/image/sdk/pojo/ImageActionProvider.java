package android.alibaba.image.sdk.pojo;

import android.content.Context;

import java.io.Serializable;

/**
 * One extra action of the gallery's long-press menu. The gallery receives its providers as a
 * serializable intent extra, names each supported one by getActionName and runs the chosen one.
 */
public interface ImageActionProvider extends Serializable {

    String getActionName(Context context);

    void handleImageAction(Context context, CacheFile item);

    boolean isActionSupported(CacheFile item);
}
