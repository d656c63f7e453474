package android.alibaba.image;

import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.content.Intent;

/**
 * A gallery action that starts a screen for a result; the gallery hands it each result that is
 * not its own.
 */
public interface ActivityImageActionProvider extends ImageActionProvider {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
