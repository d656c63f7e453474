/*
 * View binding for a list item whose layout root is a single TextView. The inflate overloads
 * inflate that layout and pass the root to bind, which wraps it so rootView and titleView are the
 * same TextView.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galnetra.android.app.R;

public final class AccountNameItemBinding implements ViewBinding {
  @NonNull
  public final TextView rootView;

  @NonNull
  public final TextView titleView;

  public AccountNameItemBinding(@NonNull TextView rootView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountNameItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountNameItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false so the returned view is the item root itself,
    // while parent still supplies its layout params; attaching is then done by hand with addView
    // when requested.
    View root = inflater.inflate(R.layout.aliuser_item_account_name_auto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountNameItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout root is the title, so both fields refer to one view; a root that is not a
    // TextView fails this cast with a ClassCastException.
    TextView titleView = (TextView) rootView;

    return new AccountNameItemBinding((TextView) rootView, titleView);
  }
}
