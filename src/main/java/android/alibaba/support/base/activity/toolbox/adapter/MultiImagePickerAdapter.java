/*
 * Backs a RecyclerView grid that shows camera slots ahead of a list of media items and lets the
 * user pick up to maxCount of them. The adapter keeps selected target paths in click order, a
 * 1-based order map, and a map from path to the holder last bound for it. These let a selection
 * change update badges and shields on visible cells directly. Clicks on the check area toggle
 * selection and notify the change listener. Clicks elsewhere report the position, item and view
 * type to the item listener. Selected paths can be swapped through pathReplacements before totals
 * are computed or thumbnails loaded.
 */
package android.alibaba.support.base.activity.toolbox.adapter;

import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.imaging.view.ImagePickerImageLoadView;
import android.alibaba.track.base.BusinessTrackInterface;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import unnamed.GlideConfig;
import unnamed.TouchAreaHelper;

public class MultiImagePickerAdapter extends RecyclerView.Adapter<MultiImagePickerAdapter.ItemViewHolder>
    implements View.OnClickListener {

  public static final int TYPE_IMAGE_CAMERA = 1;
  public static final int TYPE_VIDEO_CAMERA = 2;
  public static final int TYPE_ITEM = 3;

  public Context context;
  public List<ImageVideoItem> items;
  /**
   * Target paths in the order they were picked; an item's 1-based selection number is its index
   * here plus one.
   */
  public ArrayList<String> selectedPaths;
  public final Map<String, ImageVideoItem> selectedItems;
  /**
   * Maps an original target path to the path that replaces it, kept one hop deep by
   * putPathReplacement.
   */
  public Map<String, String> pathReplacements;
  /**
   * Rebuilt by refreshSelectionOrder from selectedPaths, e.g. [a, b, c] gives b the value 2.
   */
  public final Map<String, Integer> selectionOrder;
  /**
   * Records the holder last bound for each target path, so order badges and shields can change
   * without a rebind.
   */
  public final Map<String, ItemViewHolder> viewHolders;

  public OnImageCheckChangeListener checkChangeListener;
  public OnItemClickListener itemClickListener;

  public PageTrackInfo trackInfo;

  public String bizId;
  public int maxCount;
  public int imageSize;
  public boolean showImageCamera;
  public boolean showVideoCamera;
  public boolean cameraDisabled;

  /**
   * Recomputed on every getItemCount call; onBindViewHolder subtracts it to turn an adapter
   * position into an index into items.
   */
  public int cameraSlotCount = 0;
  public boolean cameraSlotEnabled = true;
  public boolean durationVisible = true;
  public boolean selectionOrderVisible = true;

  /**
   * False once the selection reaches maxCount; unselected cells are then shielded.
   */
  public boolean canSelectMore = true;

  public MultiImagePickerAdapter(Context context) {
    this.context = context;
    this.selectedPaths = new ArrayList<>();
    this.selectedItems = new HashMap<>();
    this.pathReplacements = new HashMap<>();
    this.selectionOrder = new HashMap<>();
    this.viewHolders = new HashMap<>();
  }

  public void setCheckChangeListener(OnImageCheckChangeListener checkChangeListener) {
    this.checkChangeListener = checkChangeListener;
  }

  public void setItemClickListener(OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setShowImageCamera(boolean showImageCamera) {
    this.showImageCamera = showImageCamera;
  }

  public void setTrackInfo(PageTrackInfo trackInfo) {
    this.trackInfo = trackInfo;
  }

  public void setBizId(String bizId) {
    this.bizId = bizId;
  }

  public void clearItems() {
    items = null;
    notifyDataSetChanged();
  }

  /**
   * If key is already a replacement target, every original pointing to it is redirected instead of
   * adding a chained entry, e.g. with a→b, putting (b, c) leaves a→c and no b entry.
   */
  public void putPathReplacement(String key, String value) {
    if (pathReplacements.containsKey(key)) {
      pathReplacements.put(key, value);
    } else if (pathReplacements.containsValue(key)) {
      // key is itself a replacement: update the original entries pointing to it
      for (Map.Entry<String, String> entry : pathReplacements.entrySet()) {
        if (entry.getValue().equals(key)) {
          entry.setValue(value);
        }
      }
    } else {
      pathReplacements.put(key, value);
    }
  }

  /**
   * The flag must be updated before the shields are drawn, because refreshItemShields and
   * onBindViewHolder both read canSelectMore.
   */
  public final void refreshSelectionOrder() {
    if (isSelectionFull()) {
      canSelectMore = false;
    } else {
      canSelectMore = true;
    }
    selectionOrder.clear();
    int size = selectedPaths.size();
    // Only selected cells are updated here; a cell that was just deselected has its badge hidden
    // by onClick or by the next bind.
    for (int i = 0; i < size; i++) {
      selectionOrder.put(selectedPaths.get(i), i + 1);
      ItemViewHolder holder = viewHolders.get(selectedPaths.get(i));
      if (holder != null && holder.orderText != null) {
        holder.orderText.setVisibility(View.VISIBLE);
        holder.orderText.setText((i + 1) + "");
      }
    }
  }

  public final void refreshItemShields() {
    // A cell is shielded only when the limit is reached and its path holds no order number.
    for (String path : viewHolders.keySet()) {
      ItemViewHolder holder = viewHolders.get(path);
      if (holder == null) {
        continue;
      }
      if (!canSelectMore && !selectionOrder.containsKey(path)) {
        holder.shieldView.setVisibility(View.VISIBLE);
      } else {
        holder.shieldView.setVisibility(View.GONE);
      }
    }
  }

  public void clearViewHolders() {
    if (viewHolders != null) {
      viewHolders.clear();
    }
  }

  public ArrayList<String> getSelectedPaths() {
    return selectedPaths;
  }

  public Map<String, ImageVideoItem> getSelectedItems() {
    return selectedItems;
  }

  public List<ImageVideoItem> getItems() {
    return items;
  }

  public Map<String, String> getPathReplacements() {
    return pathReplacements;
  }

  /**
   * Zero when items is null, as after clearItems.
   */
  public int getDataCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public int getItemCount() {
    int dataCount = getDataCount();
    // The slot count also sets cameraSlotCount, so getItemCount must run before binding;
    // RecyclerView calls it first. With cameras enabled and only showVideoCamera set, two slots
    // precede the data, so 10 items give 12 positions.
    if (cameraDisabled || !cameraSlotEnabled) {
      cameraSlotCount = 0;
    } else {
      if (showImageCamera) {
        cameraSlotCount = 1;
      } else if (showVideoCamera) {
        cameraSlotCount = 2;
      } else {
        cameraSlotCount = 1;
      }
    }
    return cameraSlotCount + dataCount;
  }

  @Override
  public int getItemViewType(int position) {
    // When camera slots are off, every position holds a data item.
    if (cameraDisabled || !cameraSlotEnabled) {
      return TYPE_ITEM;
    }
    if (position == 0 && showImageCamera) {
      return TYPE_VIDEO_CAMERA;
    }
    if (position == 0 && !cameraSlotEnabled) {
      return TYPE_ITEM;
    }
    if (position == 0) {
      return TYPE_IMAGE_CAMERA;
    }
    else if (position == 1 && showImageCamera) {
      return TYPE_ITEM;
    } else if (position == 1 && showVideoCamera) {
      return TYPE_VIDEO_CAMERA;
    }
    return TYPE_ITEM;
  }

  public int getImageSize() {
    return imageSize;
  }

  /**
   * The thumbnail size, handed to the media loader with each query.
   */
  public int getQueryOption() {
    return imageSize;
  }

  public boolean fromImageSearch;

  public void setFromImageSearch(boolean fromImageSearch) {
    this.fromImageSearch = fromImageSearch;
  }

  public Integer getItemOrder(ImageVideoItem item) {
    return selectionOrder.get(item.getItemTargetPath());
  }

  /**
   * Returns a new list when there are replacements, e.g. [a, x] with a→b gives [b, x]. Otherwise
   * it returns the live selectedPaths list itself.
   */
  public ArrayList<String> resolveSelectedPaths() {
    if(selectedPaths != null && pathReplacements != null && pathReplacements.size() > 0) {
      ArrayList<String> resolvedPaths = new ArrayList<>(selectedPaths);
      int size = resolvedPaths.size();
      for (int i = 0; i < size; i++) {
        if (pathReplacements.containsKey(resolvedPaths.get(i))) {
          resolvedPaths.set(i, pathReplacements.get(resolvedPaths.get(i)));
        }
      }
      return  resolvedPaths;
    } else {
      return getSelectedPaths();
    }
  }

  /**
   * Content URIs take their size from the selected item or, failing that, from scaledFileSizes
   * keyed by the path's hashCode. Other paths use File.length, which is 0 for a missing file.
   */
  public long computeSelectedSize(HashMap<Integer, Long> scaledFileSizes) {//in bytes
    long totalSize = 0;
    ArrayList<String> paths = resolveSelectedPaths();
    // Nothing selected gives a total of 0.
    if(paths == null || paths.size() == 0){
      return totalSize;
    }

    for(String selectedPath : paths){
      long fileSize = 0;
      if(TextUtils.isEmpty(selectedPath)){
        continue;
      }
      if(MediaStoreUtil.isContentUri(selectedPath)){
        // Replaced paths are looked up under the replacement string, so this lookup succeeds only
        // for paths that were not replaced.
        ImageVideoItem item = selectedItems.get(selectedPath);
        if(item != null){
          fileSize = item.getDataSize();
        }else if(scaledFileSizes != null) {
          Long scaledFileSize = scaledFileSizes.get(selectedPath.hashCode());
          if(scaledFileSize == null){
            continue;
          }else {
            fileSize = scaledFileSize;
          }
        }
      }else {
        File file = new File(selectedPath);
        fileSize = file.length();
      }
      totalSize += fileSize;
    }

    return totalSize;
  }

  public boolean isSelected(ImageVideoItem item) {
    return selectedPaths.contains(item.getItemTargetPath());
  }

  /**
   * maxCount is 0 until setMaxCount runs, so before then any selection attempt counts as full.
   */
  public boolean isSelectionFull() {
    return selectedPaths.size() >= maxCount;
  }

  @Override
  public void onBindViewHolder(ItemViewHolder holder, int position) {
    if (holder == null) {
      return;
    }
    // The position is stored as the view's tag so that onClick can resolve which cell was tapped.
    holder.itemView.setTag(position);
    int indexPosition = position - cameraSlotCount;
    // Camera slots are never bound; their holders are built from the camera layout and would lack
    // the thumbnail views that bindItem uses.
    if (indexPosition < 0) {
      return;
    }
    final ImageVideoItem item = items.get(indexPosition);
    String originPath = item.getItemTargetPath();
    holder.setMaxSize(imageSize, imageSize);
    holder.setUseGlide(GlideConfig.useGlide(bizId));
    // The lookup is null for paths that have no replacement, and bindItem then loads the original
    // path.
    String replacePath = pathReplacements.get(originPath);
    holder.bindItem(item, replacePath);
    holder.setChecked(isSelected(item));
    Integer orderInteger = getItemOrder(item);
    // A missing order counts as 0, which hides the badge. The first argument is true only when the
    // limit is reached and this item is unselected.
    int order = orderInteger != null ? orderInteger : 0;
    holder.setShieldAndOrder(!canSelectMore && order <= 0, order);
    // This registers the holder so later selection changes can update this cell without rebinding
    // it.
    viewHolders.put(originPath, holder);
  }


  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_IMAGE_CAMERA) {
      View view = LayoutInflater.from(context).inflate(R.layout.item_multi_image_camera, parent, false);
      ItemViewHolder viewHolder = new ItemViewHolder(view);

      // Both camera slots share one layout and differ only in the icon, which depends on the
      // runtime app flavour.
      if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
        viewHolder.cameraIcon.setImageResource(R.drawable.multi_photo_picker_accio_camera_shot);
      } else {
        viewHolder.cameraIcon.setImageResource(R.drawable.multi_photo_picker_image_shot);
      };

      view.setOnClickListener(this);
      return viewHolder;

    } else if (viewType == TYPE_VIDEO_CAMERA) {
      View view = LayoutInflater.from(context).inflate(R.layout.item_multi_image_camera, parent, false);
      ItemViewHolder viewHolder = new ItemViewHolder(view);

      if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
        viewHolder.cameraIcon.setImageResource(R.drawable.multi_photo_picker_accio_video_shot);
      } else {
        viewHolder.cameraIcon.setImageResource(R.drawable.multi_photo_picker_video_shot);
      };

      view.setOnClickListener(this);
      return viewHolder;

    } else {
      View view = LayoutInflater.from(context).inflate(R.layout.item_multi_image_picker, parent, false);
      ItemViewHolder viewHolder = new ItemViewHolder(view);
      // Data cells get two click targets: the whole cell for opening, and the check container for
      // toggling selection.
      view.setOnClickListener(this);
      viewHolder.checkContainer.setOnClickListener(this);
      TouchAreaHelper.expandTouchArea(viewHolder.checkContainer, 40);
      return viewHolder;
    }
  }

  @Override
  public void onClick(View v) {
    // The check container carries the item in a tag set by bindItem, so no position lookup is
    // needed here.
    if (v.getId() == R.id.id_item_image_checked_click_container) {
      ImageVideoItem item = (ImageVideoItem) v.getTag(R.id.id_multi_image_item_tag);
      final boolean selectionFull;
      // On deselect, selectionFull records whether the limit was reached before the removal,
      // because the shields then need clearing.
      if (isSelected(item)) {
        selectionFull = !canSelectMore;
        updateSelection(item, false);
        ((ImageView) v.findViewById(R.id.id_checked_item_image_picker)).setImageResource(R.drawable.ic_photo_small_unchecked_new);
        View viewOrder = v.findViewById(R.id.id_checked_item_image_picker_order);
        if(viewOrder!=null){
          viewOrder.setVisibility(View.GONE);
        }
      } else {
        // At the limit a dialog is shown and nothing changes. The "5" in the message is replaced
        // by maxCount, so a limit of 9 reads as nine.
        if (isSelectionFull()) {
          new ConfirmDialog(context)
              .setTitleText(context.getString(R.string.camera_tip_scan))
              .setConfirmText(context.getString(R.string.common_ok))
              .setMessageText(context.getString(R.string.common_selectfiveimages).replace("5", String.valueOf(maxCount)))
              .show();
          return;
        }
        if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
          ((ImageView) v.findViewById(R.id.id_checked_item_image_picker)).setImageResource(R.drawable.bg_img_picker_checked_accio_green);
        } else {
          ((ImageView) v.findViewById(R.id.id_checked_item_image_picker)).setImageResource(R.drawable.ic_photo_small_checked_new);
        }
        updateSelection(item, true);
        // On select, selectionFull is measured after adding, because reaching the limit is what
        // turns the shields on.
        selectionFull = isSelectionFull();
        if (trackInfo != null) {
          BusinessTrackInterface.getInstance().onClickEvent(trackInfo, "2020MC_Picture_Select");
        }
      }
      // Order numbers are refreshed before the listener runs, so the listener sees an up-to-date
      // canSelectMore and order map.
      refreshSelectionOrder();
      if (checkChangeListener != null) {
        checkChangeListener.onImageCheckChanged(isSelected(item), item);
      }
      if(selectionFull){
        refreshItemShields();
      }
      // A full rebind follows even after the direct updates, so off-screen and recycled cells also
      // pick up the new state.
      notifyDataSetChanged();
    } else if (v.getTag() != null) {
      // Any other view with a tag is a cell whose tag was set in onBindViewHolder. For camera
      // slots the item passed on stays null.
      int position = (int) v.getTag();
      ImageVideoItem item = null;
      int type = getItemViewType(position);
      if (type == TYPE_ITEM) {
        item = (ImageVideoItem) v.findViewById(R.id.id_thumb_item_image_picker).getTag(R.id.id_multi_image_item_tag);
      }
      if (itemClickListener != null) {
        itemClickListener.onItemClicked(position, item, type);
      }
    }
  }

  public void setSelectedPaths(ArrayList<String> selectedPaths) {
    // The caller's list is adopted as is, not copied, and a null list becomes empty. Order numbers
    // are then rebuilt from it.
    this.selectedPaths = selectedPaths;
    if(this.selectedPaths == null){
      this.selectedPaths = new ArrayList<>();
    }
    refreshSelectionOrder();
  }

  public void appendItems(List<ImageVideoItem> items) {
    if (items == null) {
      items = new ArrayList<>();
    }
    // When the adapter holds no data, the incoming list is adopted directly. Otherwise the lists
    // are merged and duplicates dropped by equals and hashCode, keeping first-seen order.
    if (!(this.items != null && this.items.size() > 0)) {
      this.items = items;
    } else {
      this.items.addAll(items);
      LinkedHashSet hashSet = new LinkedHashSet(this.items);
      this.items = new ArrayList<>(hashSet);
    }
    notifyDataSetChanged();
  }

  public void setPathReplacements(Map<String, String> pathReplacements) {
    this.pathReplacements = pathReplacements;
  }

  public void setDurationVisible(boolean durationVisible) {
    this.durationVisible = durationVisible;
  }

  public void setCameraSlotEnabled(boolean cameraSlotEnabled) {
    this.cameraSlotEnabled = cameraSlotEnabled;
  }

  public void setSelectionOrderVisible(boolean selectionOrderVisible) {
    this.selectionOrderVisible = selectionOrderVisible;
  }

  public void setImageSize(int imageSize) {
    this.imageSize = imageSize;
  }

  public void setCameraDisabled(boolean cameraDisabled) {
    this.cameraDisabled = cameraDisabled;
  }

  public static class ItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView cameraIcon;
    public ImagePickerImageLoadView thumbView;
    public ImageView checkedIcon;
    public ImageView videoPlayIcon;
    public TextView durationText;
    public ViewGroup checkContainer;
    public View shieldView;
    public TextView orderText;

    /**
     * IDs missing from the inflated layout leave their fields null, so camera holders and data
     * holders each fill only their own views.
     */
    public ItemViewHolder(View itemView) {
      super(itemView);
      cameraIcon = itemView.findViewById(R.id.multi_image_picker_take_shot_iv);
      thumbView = itemView.findViewById(R.id.id_thumb_item_image_picker);
      checkedIcon = itemView.findViewById(R.id.id_checked_item_image_picker);
      checkContainer = itemView.findViewById(R.id.id_item_image_checked_click_container);
      videoPlayIcon = itemView.findViewById(R.id.id_thumb_item_image_picker_video_play);
      durationText = itemView.findViewById(R.id.id_item_image_picker_video_duration);
      shieldView = itemView.findViewById(R.id.id_thumb_item_image_picker_shield);
      orderText = itemView.findViewById(R.id.id_checked_item_image_picker_order);
    }

    /**
     * Both the thumbnail and the check container get the item as a tag, for onClick to read back.
     * Videos always load the original path; images prefer a non-empty replacement.
     */
    public void bindItem(ImageVideoItem item, String replacePath) {
      String targetPath = item.getItemTargetPath();

      thumbView.setTag(R.id.id_multi_image_item_tag, item);
      checkContainer.setTag(R.id.id_multi_image_item_tag, item);

      if(item.isVideo){
        videoPlayIcon.setImageResource(R.drawable.ic_image_video_play);
        thumbView.load(targetPath);
        durationText.setVisibility(View.VISIBLE);
        durationText.setText(item.getDurationFormat());
      } else {
        // Resource 0 clears any play icon left over from a recycled video cell.
        videoPlayIcon.setImageResource(0);
        if(!TextUtils.isEmpty(replacePath)) {
          thumbView.load(replacePath);
        }else {
          thumbView.load(targetPath);
        }
        durationText.setVisibility(View.GONE);
      }
    }

    public void setUseGlide(boolean useGlide) {
      thumbView.setIsUseGlide(useGlide);
    }

    public void setMaxSize(int maxWidth, int maxHeight) {
      thumbView.setMaxRequiredWidth(maxWidth);
      thumbView.setMaxRequiredHeight(maxHeight);
    }

    public void setChecked(boolean checked) {
      if (checked) {
        if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
          checkedIcon.setImageResource(R.drawable.bg_img_picker_checked_accio_green);
        } else {
          checkedIcon.setImageResource(R.drawable.ic_photo_small_checked_new);
        }
      } else {
        checkedIcon.setImageResource(R.drawable.ic_photo_small_unchecked_new);
      }
    }

    /**
     * The boolean shows the shield when true. A positive order shows its number, and 0 or less
     * hides the badge.
     */
    public void setShieldAndOrder(boolean canSelectMore, int order) {
      if (canSelectMore) {
        shieldView.setVisibility(View.VISIBLE);
      } else {
        shieldView.setVisibility(View.GONE);
      }
      if (order > 0) {
        orderText.setVisibility(View.VISIBLE);
        orderText.setText(String.valueOf(order));
      } else {
        orderText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Both selection structures are updated together so that selectedItems stays keyed by exactly
   * the paths in selectedPaths. Order numbers are not updated here; callers must run
   * refreshSelectionOrder afterwards.
   */
  public void updateSelection(ImageVideoItem item, boolean select) {
    String targetPath = item.getItemTargetPath();
    if (select) {
      selectedPaths.add(targetPath);
      selectedItems.put(targetPath, item);
    } else {
      selectedPaths.remove(targetPath);
      selectedItems.remove(targetPath);
    }
  }

  public void setMaxCount(int maxCount) {
    this.maxCount = maxCount;
  }

  public void setShowVideoCamera(boolean showVideoCamera) {
    this.showVideoCamera = showVideoCamera;
  }

  public interface OnItemClickListener {
    void onItemClicked(int position, ImageVideoItem item, int type);
  }

  public interface OnImageCheckChangeListener {
    void onImageCheckChanged(boolean checked, ImageVideoItem item);
  }
}
