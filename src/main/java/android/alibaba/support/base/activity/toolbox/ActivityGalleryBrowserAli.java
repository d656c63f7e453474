/*
 * Image gallery screen built on ActGalleryBrowser. It is opened through one of three start
 * methods, each of which packs the cache file list, the start index and a delete flag into the
 * Intent. The flag decides whether a delete menu item appears, and choosing that item asks for
 * confirmation before the current image is deleted. Every way back, including the toolbar arrow,
 * runs a back-press callback that returns RESULT_OK with the URIs of the images still in the list,
 * so a caller started for a result learns which images remain.
 */
package android.alibaba.support.base.activity.toolbox;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.picture.ActGalleryBrowser;

import java.util.ArrayList;

public class ActivityGalleryBrowserAli extends ActGalleryBrowser {

    public static final String INTENT_IS_DISPLAY_DELETE = "isDisplayDelete";

    /**
     * Read once in onCreate; it stays false when the extra is absent, which keeps the delete menu
     * hidden.
     */
    boolean isDisplayDelete = false;

    private static Intent buildIntent(Context context, ArrayList<CacheFile> cacheFiles, int pictureIndex,
                                      boolean isDisplayDelete) {
        Intent intent = new Intent(context, ActivityGalleryBrowserAli.class);
        intent.putExtra("CacheFileList", cacheFiles);
        intent.putExtra("PictureIndex", pictureIndex);
        intent.putExtra(INTENT_IS_DISPLAY_DELETE, isDisplayDelete);
        return intent;
    }

    public static void start(@NonNull Context context, ArrayList<CacheFile> cacheFiles, int pictureIndex,
                             boolean isDisplayDelete) {
        Intent intent = buildIntent(context, cacheFiles, pictureIndex, isDisplayDelete);
        context.startActivity(intent);
    }

    public static void start(@NonNull Activity activity, int requestCode,
                             ArrayList<CacheFile> cacheFiles, int pictureIndex, boolean isDisplayDelete) {
        Intent intent = buildIntent(activity, cacheFiles, pictureIndex, isDisplayDelete);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(@NonNull Fragment fragment, int requestCode,
                             ArrayList<CacheFile> cacheFiles, int pictureIndex, boolean isDisplayDelete) {
        // Without a context no Intent can be built, so the call returns silently and the fragment
        // never gets a result.
        if (fragment.getContext() == null) {
            return;
        }
        Intent intent = buildIntent(fragment.getContext(), cacheFiles, pictureIndex, isDisplayDelete);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getInitLayout() {
        return R.layout.layout_activity_image_gallery_browse_md;
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because a theme applied after the views are inflated
        // does not affect them.
        setTheme(getActivityCurrentTheme());
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(INTENT_IS_DISPLAY_DELETE)) {
            this.isDisplayDelete = getIntent().getBooleanExtra(INTENT_IS_DISPLAY_DELETE, false);
        }

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        registerBackPressedCallbacks();
    }

    @Override
    public void initControl() {
        super.initControl();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Sending the arrow through the dispatcher makes it run the same result-setting callback
        // as the system back button.
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when the flag is set, so otherwise onOptionsItemSelected never
        // receives menu_delete.
        if (isDisplayDelete) {
            getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (R.id.menu_delete == itemId) {
            showConfirmDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * add callback for onBackPressed into OnBackPressedDispatcher
     */
    private void registerBackPressedCallbacks() {
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent data = new Intent();
                // When the list is null or empty, RESULT_OK is still sent but without the image
                // list extra.
                if (mCacheFiles != null && mCacheFiles.size() > 0) {
                    ArrayList<String> imageList = new ArrayList<>();
                    for (int i = 0; i < mCacheFiles.size(); i++) {
                        // A file whose getUri throws is skipped, so the returned list can be
                        // shorter than mCacheFiles.
                        try {
                            imageList.add(mCacheFiles.get(i).getUri());
                        } catch (Exception ignore) {
                        }
                    }
                    data.putStringArrayListExtra("_name_image_picked", imageList);
                }
                setResult(Activity.RESULT_OK, data);

                //禁掉该callback，再调用系统默认的onBackPressed销毁自身
                setEnabled(false);
                // If the callback stayed enabled, this second dispatch would land in the same
                // callback again and repeat without end.
                getOnBackPressedDispatcher().onBackPressed();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    private void showConfirmDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitleText(getString(R.string.str_warnning));
        dialog.setMessageText(getString(R.string.str_gallery_browser_delete_notice));
        dialog.setConfirmText(getString(R.string.common_ok));
        dialog.setCancelText(getString(R.string.common_cancel));
        dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // When deleteCurrentCacheFile returns zero or less, a back press is
                    // dispatched, which sends the remaining list through the callback and closes
                    // the screen.
                    if (deleteCurrentCacheFile() <= 0) {
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            }
        });
        dialog.show();
    }

    //region pageInfo
    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily once and kept in the inherited field, so later calls reuse the same
        // object with the Behavix flag turned off.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("act_gallery_browser_ali");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
    //endregion
}
