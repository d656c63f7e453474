/*
 * Draws an activity's whole window view into a bitmap cut at a given height and writes it as a
 * JPEG to the file HomeScreenShotUtil names for it, returning that file, or null at any step that
 * fails.
 */
package com.alibaba.hermes.im.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.HomeScreenShotUtil;

/**
 * A picture of what the page shows above a line (e.g. the messages above the input bar), saved
 * as a JPEG under the app's screenshot folder.
 */
public class ScreenShotUtil {

    @Nullable
    public static File getVisibleRectView(Activity activity, int bottomY, String name) {
        if (activity == null) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        // A non-positive bottomY means the full window and a larger one is capped; e.g. with a
        // window 2000 high, 1500 gives 1500, while 0 or 2500 gives 2000.
        int height = Math.min(bottomY > 0 ? bottomY : decor.getHeight(), decor.getHeight());
        if (decor.getWidth() <= 0 || height <= 0) {
            return null;
        }
        File file = HomeScreenShotUtil.getInstance().getScreenShotFile(name, activity);
        if (file == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after compress on both the success and the failure path, so the bitmap's pixels
            // are freed whether the file was written or not.
            bitmap.recycle();
        }
    }
}
