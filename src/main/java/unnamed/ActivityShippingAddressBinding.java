/*
 * Holds the views of the activity_shipping_address layout after looking each one up once. inflate
 * builds the view tree and hands it to bind. bind finds every required child by id and passes them
 * all to the constructor. The first missing child aborts with a NullPointerException naming that
 * id's resource. The root view must be a RelativeLayout, because bind casts it without a check.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.nirvanacoredpl.control.ButtonDPL;

public final class ActivityShippingAddressBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final RecyclerViewExtended recyclerView;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final ButtonDPL mainActionButton;

  @NonNull
  public final TextView emptyContent;

  public ActivityShippingAddressBinding(@NonNull RelativeLayout root,
      @NonNull LinearLayout emptyView, @NonNull RecyclerViewExtended recyclerView,
      @NonNull LinearLayout bottomLayout, @NonNull ButtonDPL mainActionButton,
      @NonNull TextView emptyContent) {
    this.root = root;
    this.emptyView = emptyView;
    this.recyclerView = recyclerView;
    this.bottomLayout = bottomLayout;
    this.mainActionButton = mainActionButton;
    this.emptyContent = emptyContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view that was passed to bind, typed as RelativeLayout.
    return root;
  }

  @NonNull
  public static ActivityShippingAddressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShippingAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. When attachToParent is true, the root is added
    // explicitly, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_shipping_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShippingAddressBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before checking the result, so after a break out of this labeled
    // block, id holds the first id that was missing.
    missingId: {
      id = R.id.activity_shipping_address_empty_view;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.activity_shipping_address_rv;
      RecyclerViewExtended recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_bottom_button_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_bottom_main_action_button;
      ButtonDPL mainActionButton = ViewBindings.findChildViewById(rootView, id);
      if (mainActionButton == null) {
        break missingId;
      }

      id = R.id.id_shipping_address_empty_content;
      TextView emptyContent = ViewBindings.findChildViewById(rootView, id);
      if (emptyContent == null) {
        break missingId;
      }

      return new ActivityShippingAddressBinding((RelativeLayout) rootView, emptyView, recyclerView,
          bottomLayout, mainActionButton, emptyContent);
    }
    // getResourceName turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
