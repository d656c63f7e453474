/*
 * Captures the current screen of an activity as a bitmap, saves it as a JPEG in the
 * "Acme_ScreenShot" folder under the app's external Pictures directory, and can clear that folder
 * in the background. captureScreenShot picks the view to capture: first the decor view, then the
 * visible HomeBaseFragment's view, then any Flutter view found inside it. captureView turns that
 * view into a bitmap, and saveBitmap writes it to the path from getScreenShotFile. Flutter views
 * are recognized by class-name substrings and read through TextureView or reflection instead of
 * the drawing cache. Delete methods recurse over folders and report success as a boolean, and
 * errors are caught rather than thrown.
 */
package unnamed;

import android.alibaba.support.base.fragment.HomeBaseFragment;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.nirvana.core.async.AsyncTasks;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 截图相关工具
 */
public class HomeScreenShotUtil {
    public static final String TAG = "ScreenShotUtil";

    /**
     * One shared instance; getInstance always returns this same object.
     */
    public static final HomeScreenShotUtil INSTANCE = new HomeScreenShotUtil();

    public static HomeScreenShotUtil getInstance() {
        return INSTANCE;
    }

    public void takeScreenShot(final Context context) {
        // Only deletes the screenshot folder, recursively and on a background task; any exception
        // is caught and ignored.
        AsyncTasks.create(() -> {
            try {
                // 异步清理截图目录
                File screenShotFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Acme_ScreenShot");
                return deleteDirectory(screenShotFile.getAbsolutePath());
            } catch (Throwable e) {
                e.toString();
                return null;
            }
        }).execute();
    }

    //删除指定文件或文件夹
    public boolean deletePath(String filePath) {
        File file = new File(filePath);
        // 判断文件不存在
        if (!file.exists()) {
            System.out.println("删除文件失败:" + filePath + "不存在！");
            return false;
        } else {
            // Anything that exists but is not a plain file is handed to deleteDirectory.
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteSingleFile(filePath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(filePath);
            }
        }
    }

    //删除指定文件夹
    public boolean deleteDirectory(String filePath) {
        try {
            // 如果dir不以文件分隔符结尾，自动添加文件分隔符
            if (!filePath.endsWith(File.separator)) {
                filePath = filePath + File.separator;
            }
            File dirFile = new File(filePath);
            // 如果dir对应的文件不存在，或者不是一个目录，则退出
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return false;
            }
            boolean flag = true;
            // 删除文件夹下的所有文件(包括子目录)
            File[] files = dirFile.listFiles();
            // Deletes entries depth first and stops at the first failure, leaving the remaining
            // entries and the folder in place; entries that are neither files nor directories are
            // passed over.
            for (int i = 0; i < files.length; i++) {
                // 删除子文件
                if (files[i].isFile()) {
                    flag = deleteSingleFile(files[i].getAbsolutePath());
                    if (!flag) break;
                } else if (files[i].isDirectory()) { // 删除子目录
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag) break;
                }
            }
            if (!flag)
                return false;
            // 删除当前目录
            if (dirFile.delete()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.toString();
            return false;
        }

    }

    //删除单个文件
    public boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + filePath + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    //针对flutter中无法用绘图截图的view，只能用反射获取到image
    @Nullable
    public final Bitmap getFlutterBitmap(View view, Bitmap bitmap) {
        try {
            // Reads the private currentBitmap field of FlutterImageView by reflection. Any
            // failure, such as a missing class or field or a view of another type, returns the
            // bitmap passed in, which captureView passes as null.
            Class flutterImageView = Class.forName("io.flutter.embedding.android.FlutterImageView");
            Field mCurrentBitmapField = flutterImageView.getDeclaredField("currentBitmap");
            mCurrentBitmapField.setAccessible(true);
            // A redraw is requested first, but the field is read at once, so the value is whatever
            // it holds at this moment.
            view.invalidate();
            return (Bitmap) mCurrentBitmapField.get(view);
        } catch (Throwable e) {
            return bitmap;
        }
    }

    public final File getScreenShotFile(String name, Context context) {
        File screenShotFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Acme_ScreenShot");
        // Returns null when the folder is missing and cannot be created; otherwise returns
        // "<name>.jpg" inside it, without creating the file.
        if (!screenShotFile.exists()) {
            if (!screenShotFile.mkdirs()) {
                return null;
            }
        }
        File file = new File(screenShotFile.getPath() + File.separator
                + name + ".jpg");
        return file;
    }

    public Fragment findVisibleHomeFragment(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // With fewer than two fragments no search is done and null is returned.
        if (fragments.size() < 2) {
            return null;
        }
        // Returns the first fragment in manager order that is added, visible, has its user-visible
        // hint set and is a HomeBaseFragment.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null) {
                continue;
            }

            if (fragment.isAdded() && fragment.isVisible()) {
                if (fragment.getUserVisibleHint() && fragment instanceof HomeBaseFragment) {
                    return fragment;
                }
            }
        }
        return null;
    }

    public final boolean isFlutterViewName(String fullName) {
        // Any class whose simple name contains either string matches.
        return fullName.contains("FlutterImageView") || fullName.contains("FlutterTextureView");
    }

    public File saveBitmap(Context context, Bitmap bitmap, String filename) {
        File screenShotFile = getScreenShotFile(filename, context);
        // Writes JPEG at quality 90. A write failure is ignored and the File is still returned, so
        // the file may be missing or incomplete. If getScreenShotFile gave null, the stream
        // constructor throws, the error is ignored and null is returned.
        try (FileOutputStream out = new FileOutputStream(screenShotFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Throwable e) {
        }
        return screenShotFile;
    }

    public View findFlutterView(View rootView) {
        View targetFlutterView = null;
        if (rootView == null) {
            return null;
        }
        // Depth-first search: the root is tested first, then each child subtree in order, and the
        // first Flutter view found is returned.
        if (isFlutterViewName(rootView.getClass().getSimpleName())) {
            targetFlutterView = rootView;
            return targetFlutterView;
        }
        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                View v = findFlutterView(view);
                if (v != null) {
                    String vName = v.getClass().getSimpleName();
                    if (isFlutterViewName(vName)) {
                        targetFlutterView = v;
                        break;
                    }
                }
            }
        }
        return targetFlutterView;
    }

    public Pair<File, Bitmap> captureScreenShot(Context context) {
        File saveFile = null;
        Pair<File, Bitmap> pair = null;
        View targetView = null;
        Bitmap bitmap = null;
        try {
            // Only an Activity gets a target view. For any other context the bitmap is null and
            // nothing is written, yet a pair of the file path and a null bitmap is still returned
            // when the folder exists.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                targetView = activity.getWindow().getDecorView();
                if (activity instanceof FragmentActivity) {
                    // 如果是tab框架，这里取实时的
                    FragmentActivity activity1 = (FragmentActivity) activity;
                    Fragment fragment = findVisibleHomeFragment(activity1.getSupportFragmentManager());
                    if (fragment != null) {
                        targetView = fragment.getView();
                    }
                }
                // A Flutter view inside the chosen view takes priority over it.
                View targetFlutterView = findFlutterView(targetView);
                if (targetFlutterView != null) {
                    targetView = targetFlutterView;
                }
            }
            bitmap = getInstance().captureView(targetView);
            // The name is "acme_screenshot" plus the current time in milliseconds, so two captures
            // in the same millisecond use the same file.
            saveFile = getInstance().saveBitmap(context, bitmap, "acme_screenshot" + System.currentTimeMillis());
        } catch (Throwable e) {
            e.toString();
        }
        // Null is returned when no file was obtained or an exception escaped before saving.
        if (saveFile != null) {
            pair = new Pair(saveFile, bitmap);
        }
        return pair;
    }

    public Bitmap captureLaidOutView(View view) {
        // Measures with UNSPECIFIED in both directions, so the view takes its own preferred size,
        // then lays it out at the origin; this lets a view that was never laid out be drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return captureView(view);
    }

    public Bitmap captureRootView(View view) {
        if (view == null) {
            return null;
        }
        // Captures the whole hierarchy the view belongs to rather than the view itself.
        View rootView = view.getRootView();
        return captureView(rootView);
    }

    public Bitmap getTextureBitmap(TextureView textureView) {
        return textureView.getBitmap();
    }

    public Bitmap captureView(View targetView) {
        if (targetView == null) {
            return null;
        }
        Bitmap bitmap = null;
        String fullName = targetView.getClass().getSimpleName();
        // FlutterImageView is read by reflection and FlutterTextureView through
        // TextureView.getBitmap; other views go through the drawing cache.
        if (isFlutterViewName(fullName)) {
            if (fullName.contains("FlutterImageView")) {
                bitmap = getFlutterBitmap(targetView, bitmap);
            } else if (fullName.contains("FlutterTextureView")) {
                if (targetView instanceof TextureView) {
                    TextureView textureView = (TextureView) targetView;
                    bitmap = getTextureBitmap(textureView);
                }
            } else if (fullName.contains("FlutterSurfaceView")) {
                //暂不处理
            }
        } else {
            targetView.setDrawingCacheEnabled(true);
            targetView.buildDrawingCache(true);
            // The bitmap is built from the cache before the cache is switched off, since disabling
            // the drawing cache releases the cached bitmap.
            bitmap = Bitmap.createBitmap(targetView.getDrawingCache());
            targetView.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }
}
