/*
 * The static start overloads all build their intent through buildIntent; the picker overload then
 * replaces the checked list and adds the edits and the original flag. onCreate reads the extras
 * into fields. A ViewPager2 with PageAdapter shows mImages, and each page change updates the index
 * text and the check box. toggleCurrent edits mPicked within mPickMax, and finishWith packs
 * mPicked, mEdited and the original flag into the result and closes the screen.
 */
package android.alibaba.support.base.activity.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.galnetra.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen preview of images before they are sent: swipes through the images given (or, from
 * the multi image picker, the item tapped), lets the user check or uncheck each one up to the
 * pick limit and choose the original image, and returns the checked paths the way the picker's
 * result does ("_name_image_picked", "_edited_image_map", "_name_need_original_image").
 * "Send" ends with RESULT_OK; back ends with RESULT_CANCELED and the same data, so the caller can
 * keep the changed selection.
 */
public class ActivityImagePreview extends AppCompatActivity {

    /**
     * The picked, edited and original keys are read from the start intent and written again into
     * the result, so the caller reads back the keys it sent.
     */
    private static final String EXTRA_IMAGES = "_name_preview_images";
    private static final String EXTRA_PICKED = "_name_image_picked";
    private static final String EXTRA_EDITED = "_edited_image_map";
    private static final String EXTRA_SELECTION = "_name_preview_selection";
    private static final String EXTRA_PICK_MAX = "_name_preview_pick_max";
    private static final String EXTRA_SHOW_ORIGINAL = "_name_preview_show_original";
    private static final String EXTRA_ORIGINAL = "_name_need_original_image";
    private static final String EXTRA_SOURCE_PAGE = "_name_source_page";
    private static final String EXTRA_TARGET_URL = "_name_target_url";
    private static final String EXTRA_CLOSE_TIME = "_name_screen_close_time";

    /**
     * The pager's paths, in order. mPicked is a separate list and may hold paths that are not in
     * mImages, such as the picker's other checked items.
     */
    private ArrayList<String> mImages;
    private ArrayList<String> mPicked;
    /**
     * Maps an original path to its edited copy. This screen only reads it and returns it as
     * received.
     */
    private HashMap<String, String> mEdited;
    private int mPickMax;
    private ViewPager2 mPager;
    private TextView mIndexText;
    private CheckBox mSelectBox;
    private CheckBox mOriginalBox;

    /**
     * Every overload goes through buildIntent, so each image given starts checked unless the
     * caller later replaces the picked list.
     */
    public static void start(@NonNull Activity activity, int reqCode, String sourcePage, ArrayList<String> images, int selection, int totalSize) {
        activity.startActivityForResult(buildIntent(activity, sourcePage, images, null, selection, totalSize, false), reqCode);
    }

    public static void start(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, int selection, int totalSize) {
        fragment.startActivityForResult(buildIntent(fragment.getContext(), sourcePage, images, null, selection, totalSize, false), reqCode);
    }

    public static void start(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize) {
        fragment.startActivityForResult(buildIntent(fragment.getContext(), sourcePage, images, dxParams, selection, totalSize, false), reqCode);
    }

    public static void start(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize, boolean showOriginal, boolean showMore) {
        fragment.startActivityForResult(buildIntent(fragment.getContext(), sourcePage, images, dxParams, selection, totalSize, showOriginal), reqCode);
    }

    public static void start(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl) {
        start(fragment, reqCode, sourcePage, images, dxParams, selection, totalSize, showOriginal, enableVideo, targetUrl, false, 0L);
    }

    /**
     * The fullest route overload: buildIntent plus the target URL and screen close time extras.
     */
    public static void start(@NonNull Fragment fragment, int reqCode, String sourcePage, ArrayList<String> images, Map<String, String> dxParams, int selection, int totalSize, boolean showOriginal, boolean enableVideo, String targetUrl, boolean showMore, long screenCloseTime) {
        Intent intent = buildIntent(fragment.getContext(), sourcePage, images, dxParams, selection, totalSize, showOriginal);
        intent.putExtra(EXTRA_TARGET_URL, targetUrl);
        intent.putExtra(EXTRA_CLOSE_TIME, screenCloseTime);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * From the multi image picker: previews the tapped item (itemTargetPath) of the album, with
     * the picker's checked paths, edits and limit.
     */
    public static void start(@NonNull Fragment fragment, int reqCode, String bucketId, ArrayList<String> checkedImages,
            Map<String, String> pathReplacements, int position, int pickMax, boolean needVideo, boolean onlyVideo,
            String itemTargetPath, String sourcePage, boolean original, long startTime, boolean enableCrop, boolean enableOriginal) {
        // Only the tapped item is previewed, so the pager has one page and the selection is 0.
        ArrayList<String> images = new ArrayList<>();
        images.add(itemTargetPath);
        Intent intent = buildIntent(fragment.getContext(), sourcePage, images, null, 0, pickMax, enableOriginal);
        // Replaces the all-checked list from buildIntent with a copy of the picker's checked
        // paths; null becomes an empty list.
        intent.putStringArrayListExtra(EXTRA_PICKED, checkedImages == null ? new ArrayList<String>() : new ArrayList<>(checkedImages));
        intent.putExtra(EXTRA_EDITED, new SerializableMap(pathReplacements));
        intent.putExtra(EXTRA_ORIGINAL, original);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * Without a picked list (route previews) every image given starts checked.
     */
    private static Intent buildIntent(Context context, String sourcePage, ArrayList<String> images, Map<String, String> dxParams,
            int selection, int totalSize, boolean showOriginal) {
        Intent intent = new Intent(context, ActivityImagePreview.class);
        // A copy, with null turned into an empty list.
        ArrayList<String> list = images == null ? new ArrayList<String>() : new ArrayList<>(images);
        intent.putStringArrayListExtra(EXTRA_IMAGES, list);
        // A second, separate copy, so checking and unchecking never changes the list of pages.
        intent.putStringArrayListExtra(EXTRA_PICKED, new ArrayList<>(list));
        intent.putExtra(EXTRA_SELECTION, selection);
        // A total of 0 or less falls back to the image count. For example, totalSize 0 with 3
        // images gives a limit of 3, and totalSize 9 gives 9.
        intent.putExtra(EXTRA_PICK_MAX, totalSize > 0 ? totalSize : list.size());
        intent.putExtra(EXTRA_SHOW_ORIGINAL, showOriginal);
        intent.putExtra(EXTRA_SOURCE_PAGE, sourcePage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_image_preview);
        Intent intent = getIntent();
        mImages = intent.getStringArrayListExtra(EXTRA_IMAGES);
        // Missing extras become empty lists, so later code needs no null checks.
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
        mPicked = intent.getStringArrayListExtra(EXTRA_PICKED);
        if (mPicked == null) {
            mPicked = new ArrayList<>();
        }
        SerializableMap edited = (SerializableMap) intent.getSerializableExtra(EXTRA_EDITED);
        // Copies the map, or starts an empty one when the extra or its map is missing.
        mEdited = edited == null || edited.getMap() == null ? new HashMap<String, String>() : new HashMap<>(edited.getMap());
        mPickMax = intent.getIntExtra(EXTRA_PICK_MAX, mImages.size());

        mIndexText = findViewById(R.id.preview_index);
        mSelectBox = findViewById(R.id.preview_select);
        mOriginalBox = findViewById(R.id.preview_original);
        // Visible only when the caller asked for it. The initial check comes from EXTRA_ORIGINAL,
        // which only the picker overload sets; other starts default to unchecked.
        mOriginalBox.setVisibility(intent.getBooleanExtra(EXTRA_SHOW_ORIGINAL, false) ? View.VISIBLE : View.GONE);
        mOriginalBox.setChecked(intent.getBooleanExtra(EXTRA_ORIGINAL, false));
        mPager = findViewById(R.id.preview_pager);
        mPager.setAdapter(new PageAdapter());
        // Keeps the index text and the check box in step with swipes.
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // A click listener, not a checked-change listener, so the setChecked calls in showPage and
        // toggleCurrent do not toggle the selection again.
        mSelectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCurrent();
            }
        });
        findViewById(R.id.preview_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_OK);
            }
        });
        // Clamps the selection into 0..size-1. For example, 5 with 3 images gives 2, and -1 gives
        // 0. With no images, min gives -1 and max lifts it to 0.
        int selection = Math.max(0, Math.min(intent.getIntExtra(EXTRA_SELECTION, 0), mImages.size() - 1));
        mPager.setCurrentItem(selection, false);
        // Called directly so the index and the check box are set for the first page without
        // relying on a page-change callback.
        showPage(selection);
    }

    private String currentPath() {
        int position = mPager.getCurrentItem();
        // Null when the pager position is outside mImages, as with an empty list.
        return position >= 0 && position < mImages.size() ? mImages.get(position) : null;
    }

    private void showPage(int position) {
        // A 1-based position, e.g. position 0 of 3 shows "1/3". With no images it shows "0/0".
        mIndexText.setText(mImages.isEmpty() ? "0/0" : (position + 1) + "/" + mImages.size());
        mSelectBox.setChecked(currentPath() != null && mPicked.contains(currentPath()));
    }

    /**
     * Checks or unchecks the image on screen; a check past the pick limit is refused with a toast.
     */
    private void toggleCurrent() {
        String path = currentPath();
        if (path == null) {
            return;
        }
        // Unchecking is always allowed, even when more than mPickMax were checked on arrival.
        if (mPicked.contains(path)) {
            mPicked.remove(path);
        } else if (mPicked.size() >= mPickMax) {
            // The message's "5" is replaced with the actual limit.
            Toast.makeText(this, getString(R.string.common_selectfiveimages).replace("5", String.valueOf(mPickMax)), Toast.LENGTH_SHORT).show();
        } else {
            mPicked.add(path);
        }
        // The click has already flipped the box, so it is reset from mPicked; this also unticks a
        // refused check.
        mSelectBox.setChecked(mPicked.contains(path));
    }

    private void finishWith(int resultCode) {
        Intent data = new Intent();
        // New checks were appended, so the list is in check order.
        data.putStringArrayListExtra(EXTRA_PICKED, new ArrayList<>(mPicked));
        data.putExtra(EXTRA_EDITED, new SerializableMap(mEdited));
        data.putExtra(EXTRA_ORIGINAL, mOriginalBox.isChecked());
        data.putExtra("imageItemSizeMap", new HashMap<Integer, Long>());
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finishWith's finish closes the screen and keeps the
        // changed selection in the result.
        finishWith(RESULT_CANCELED);
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // FIT_CENTER shows the whole image inside the full-size page.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        /**
         * An edited copy, when there is one, is shown in place of the original.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String path = mImages.get(position);
            String shown = mEdited.containsKey(path) ? mEdited.get(path) : path;
            // An empty or null path loads nothing into the page.
            if (!TextUtils.isEmpty(shown)) {
                Glide.with(holder.itemView).load(shown).into((ImageView) holder.itemView);
            }
        }

        @Override
        public int getItemCount() {
            // Follows mImages, which does not change after onCreate.
            return mImages.size();
        }
    }
}
