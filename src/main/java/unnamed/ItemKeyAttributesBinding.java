/*
 * Binds the item_key_attributes layout: it inflates a new view tree or takes an existing one,
 * looks up eight required child views by id, and keeps them with the LinearLayout root in final
 * fields. Both inflate overloads end in bind, which throws a NullPointerException naming the first
 * id it cannot find, so every field is non-null once bind returns.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class ItemKeyAttributesBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout customOptionsContainer;

  @NonNull
  public final ImageView keyAttributesArrow;

  @NonNull
  public final FrameLayout keyAttributesContainer;

  @NonNull
  public final LinearLayout keyAttributesHeader;

  @NonNull
  public final RecyclerView customContentRecycler;

  @NonNull
  public final TextView attributesText;

  @NonNull
  public final TextView customOptionsTitle;

  @NonNull
  public final TextView keyAttrTitle;

  /**
   * Stores the views as given; bind is the path that checks each one for null before calling this.
   */
  public ItemKeyAttributesBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout customOptionsContainer, @NonNull ImageView keyAttributesArrow,
      @NonNull FrameLayout keyAttributesContainer, @NonNull LinearLayout keyAttributesHeader,
      @NonNull RecyclerView customContentRecycler, @NonNull TextView attributesText,
      @NonNull TextView customOptionsTitle, @NonNull TextView keyAttrTitle) {
    this.rootView = rootView;
    this.customOptionsContainer = customOptionsContainer;
    this.keyAttributesArrow = keyAttributesArrow;
    this.keyAttributesContainer = keyAttributesContainer;
    this.keyAttributesHeader = keyAttributesHeader;
    this.customContentRecycler = customContentRecycler;
    this.attributesText = attributesText;
    this.customOptionsTitle = customOptionsTitle;
    this.keyAttrTitle = keyAttrTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the view detached, so the root gets no layout parameters
   * from a parent.
   */
  @NonNull
  public static ItemKeyAttributesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKeyAttributesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater uses parent only for layout parameters; attaching is
    // done by hand below, and parent must be non-null when attachToParent is true or addView
    // throws.
    View root = inflater.inflate(R.layout.item_key_attributes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKeyAttributesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // Any break leaves the block with id holding the failed lookup, so only the first missing view
    // in this order is reported; the return inside is reached only when all eight were found.
    missingId: {
      id = R.id.custom_options_container;
      FrameLayout customOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (customOptionsContainer == null) {
        break missingId;
      }

      id = R.id.iv_key_attributes_arrow;
      ImageView keyAttributesArrow = ViewBindings.findChildViewById(rootView, id);
      if (keyAttributesArrow == null) {
        break missingId;
      }

      id = R.id.key_attributes_container;
      FrameLayout keyAttributesContainer = ViewBindings.findChildViewById(rootView, id);
      if (keyAttributesContainer == null) {
        break missingId;
      }

      id = R.id.key_attributes_header;
      LinearLayout keyAttributesHeader = ViewBindings.findChildViewById(rootView, id);
      if (keyAttributesHeader == null) {
        break missingId;
      }

      id = R.id.rv_custom_content;
      RecyclerView customContentRecycler = ViewBindings.findChildViewById(rootView, id);
      if (customContentRecycler == null) {
        break missingId;
      }

      id = R.id.tv_attributes;
      TextView attributesText = ViewBindings.findChildViewById(rootView, id);
      if (attributesText == null) {
        break missingId;
      }

      id = R.id.tv_custom_options_title;
      TextView customOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (customOptionsTitle == null) {
        break missingId;
      }

      id = R.id.tv_key_attr_title;
      TextView keyAttrTitle = ViewBindings.findChildViewById(rootView, id);
      if (keyAttrTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of any other type fails here with a
      // ClassCastException even when all children were found.
      return new ItemKeyAttributesBinding((LinearLayout) rootView, customOptionsContainer,
          keyAttributesArrow, keyAttributesContainer, keyAttributesHeader, customContentRecycler,
          attributesText, customOptionsTitle, keyAttrTitle);
    }
    // Turns the numeric id into its resource name for the message, for example the entry for
    // tv_attributes when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
