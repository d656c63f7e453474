/*
 * Inflates or wraps a toolbar layout whose root is an AppBarLayout holding a Toolbar. Both inflate
 * overloads end in bind, which finds the toolbar by id and stores the root view as both rootView
 * and appBar.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;
import com.google.android.material.appbar.AppBarLayout;

/**
 * View binding for the aliuser_icbu_toolbar layout.
 */
public final class ToolbarBinding implements ViewBinding {
  @NonNull
  public final AppBarLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar toolbar;

  public ToolbarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appBar,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is always told not to attach, and the view is added afterwards; parent must be
    // non-null when attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.aliuser_icbu_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id = R.id.aliuser_toolbar;
    Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
    if (toolbar == null) {
      // A missing toolbar fails here, with the id's resource name in the message, instead of
      // leaving a null field.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The cast requires the root itself to be an AppBarLayout; any other root type throws
    // ClassCastException.
    return new ToolbarBinding((AppBarLayout) rootView, (AppBarLayout) rootView, toolbar);
  }
}
