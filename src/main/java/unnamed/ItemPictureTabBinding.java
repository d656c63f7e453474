package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

/**
 * The ViewBinding class for R.layout.item_picture_tab.
 * */
public final class ItemPictureTabBinding implements ViewBinding {
  /**
  * Root view of this layout.
  */
  @NonNull
  public final LinearLayout root;

  /**
  * The tab name.
  */
  @NonNull
  public final TextView tabName;

  /**
  * The tab indicator.
  */
  @NonNull
  public final View indicator;

  /**
   * All three views are required; bind throws before reaching this constructor if any is missing.
   */
  public ItemPictureTabBinding(@NonNull LinearLayout root, @NonNull TextView tabName,
      @NonNull View indicator) {
    this.root = root;
    this.tabName = tabName;
    this.indicator = indicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  /**
   * Inflates the layout R.layout.item_picture_tab passed as a ViewBinding object.
   *
   * @param inflater the LayoutInflater used to inflate the layout.
   *
   * @return the binding for the inflated layout.
   */
  @NonNull
  public static ItemPictureTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout R.layout.item_picture_tab passed as a ViewBinding object.
   *
   * @param inflater the LayoutInflater used to inflate the layout.
   * @param parent in the case that attachToParent is set to true, the inflated layout is added to the parent ViewGroup.
   * @param attachToParent define if the inflated layout should be attached to the parent ViewGroup. The parent is given through the parent parameter argument.
   *
   * @return the binding for the inflated layout.
   */
  @NonNull
  public static ItemPictureTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added by hand, so root is the inflated view itself and not
    // parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_picture_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views of a previously inflated R.layout.item_picture_tab hierarchy.
   *
   * @param rootView the root View of the layout's previously inflated hierarchy, which is linked to every View identifiable in the layout.
   *
   * @return the binding for the given layout.
   */
  @NonNull
  public static ItemPictureTabBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, so a missing view can be reported by name.
    int id;
    // Each break jumps to the throw below, with id still holding the view that was not found.
    missingId: {
      id = R.id.tv_tab_name;
      TextView tabName = ViewBindings.findChildViewById(rootView, id);
      if (tabName == null) {
        break missingId;
      }

      id = R.id.view_indicator;
      View indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout; any other root throws
      // ClassCastException.
      return new ItemPictureTabBinding((LinearLayout) rootView, tabName, indicator);
    }
    // getResourceName returns the full resource name, for example one ending in id/tv_tab_name, so
    // the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
