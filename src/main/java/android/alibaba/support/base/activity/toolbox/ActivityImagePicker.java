package android.alibaba.support.base.activity.toolbox;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The image picker opened with a fixed number of places to fill: the multi image picker screen,
 * with the paths already placed checked and the places as its limit.
 */
public class ActivityImagePicker extends ActivityMultiImagePicker {

    public static void start(@NonNull Activity activity, int reqCode, String[] imgPaths, int places) {
        ArrayList<String> picked = imgPaths == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(imgPaths));
        Intent intent = buildMultiImagePicker(activity, picked, places, false);
        intent.setClass(activity, ActivityImagePicker.class);
        activity.startActivityForResult(intent, reqCode);
    }
}
