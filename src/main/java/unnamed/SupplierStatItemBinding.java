/*
 * View binding for the supplier stat item, a FrameLayout holding an icon, a title and a value.
 * inflate builds the layout and optionally attaches it to a parent. bind finds the three children
 * by id and wraps them. Any missing child makes bind throw a NullPointerException naming its
 * resource, and a root that is not a FrameLayout fails the cast.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class SupplierStatItemBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView statIcon;

  @NonNull
  public final TextView statTitle;

  @NonNull
  public final TextView statValue;

  public SupplierStatItemBinding(@NonNull FrameLayout rootView, @NonNull ImageView statIcon,
      @NonNull TextView statTitle, @NonNull TextView statValue) {
    this.rootView = rootView;
    this.statIcon = statIcon;
    this.statTitle = statTitle;
    this.statValue = statValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SupplierStatItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupplierStatItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached, then adding manually, keeps the item view itself as the root passed to
    // bind. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_supplier_stat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SupplierStatItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order icon, title, value. The first missing one breaks out immediately,
    // so id names only that view and later ones are never checked.
    missingId: {
      id = R.id.iv_stat_info;
      ImageView statIcon = ViewBindings.findChildViewById(rootView, id);
      if (statIcon == null) {
        break missingId;
      }

      id = R.id.tv_stat_title;
      TextView statTitle = ViewBindings.findChildViewById(rootView, id);
      if (statTitle == null) {
        break missingId;
      }

      id = R.id.tv_stat_value;
      TextView statValue = ViewBindings.findChildViewById(rootView, id);
      if (statValue == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout.
      return new SupplierStatItemBinding((FrameLayout) rootView, statIcon, statTitle, statValue);
    }
    // Reached only through a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
