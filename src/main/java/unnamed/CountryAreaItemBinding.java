/*
 * Typed holder for the three children of the country-area list item layout: a divider text, a name
 * text and a selection image, under a RelativeLayout root. Both inflate overloads end in bind,
 * which looks each child up by id and throws if any is absent, so a built instance always has all
 * four views set.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

/**
 * 国家区域选项
 */
public final class CountryAreaItemBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  /**
   * 分割线
   */
  @NonNull
  public final TextView countryAreaDivideLine;

  /**
   * 国家区域名称
   */
  @NonNull
  public final TextView countryAreaName;

  /**
   * 国家区域选中标志
   */
  @NonNull
  public final ImageView countryAreaSelectTag;

  public CountryAreaItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView countryAreaDivideLine, @NonNull TextView countryAreaName,
      @NonNull ImageView countryAreaSelectTag) {
    this.rootView = rootView;
    this.countryAreaDivideLine = countryAreaDivideLine;
    this.countryAreaName = countryAreaName;
    this.countryAreaSelectTag = countryAreaSelectTag;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CountryAreaItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CountryAreaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the parent only supplies layout parameters;
    // when attachToParent is true the view is added below, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_country_area_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CountryAreaItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of the labeled block with id still holding the child id that
    // was not found, and the code after the block puts that id's resource name in the error
    // message.
    missingId: {
      id = R.id.country_area_divide_line;
      TextView countryAreaDivideLine = ViewBindings.findChildViewById(rootView, id);
      if (countryAreaDivideLine == null) {
        break missingId;
      }

      id = R.id.country_area_name;
      TextView countryAreaName = ViewBindings.findChildViewById(rootView, id);
      if (countryAreaName == null) {
        break missingId;
      }

      id = R.id.country_area_select_tag;
      ImageView countryAreaSelectTag = ViewBindings.findChildViewById(rootView, id);
      if (countryAreaSelectTag == null) {
        break missingId;
      }

      // The cast expects the layout root to be a RelativeLayout; any other root type fails here
      // with a ClassCastException rather than the missing-view error.
      return new CountryAreaItemBinding((RelativeLayout) rootView, countryAreaDivideLine,
          countryAreaName, countryAreaSelectTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
