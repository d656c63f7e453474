/*
 * View binding for one row of a subscription feature comparison. The row has a feature name plus
 * an icon and a label for the current status, and the same pair for the target status. inflate
 * creates the row layout and passes it to bind. bind finds the five child views by ID and wraps
 * them with the ConstraintLayout root. If any of the five is absent, bind throws a
 * NullPointerException naming the missing ID, so a layout change that drops or renames one of
 * these IDs fails at bind time.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

public final class ItemSubscriptionFeatureComparisonRowBinding implements ViewBinding {
  /**
   * The inflated root itself, returned by getRoot. The five fields below are its children.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivCurrentStatus;

  @NonNull
  public final ImageView ivTargetStatus;

  @NonNull
  public final TextView tvCurrentStatus;

  @NonNull
  public final TextView tvFeatureName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Only stores the views. bind is the normal way to obtain an instance with every view checked.
   */
  public ItemSubscriptionFeatureComparisonRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivCurrentStatus, @NonNull ImageView ivTargetStatus,
      @NonNull TextView tvCurrentStatus, @NonNull TextView tvFeatureName,
      @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.ivCurrentStatus = ivCurrentStatus;
    this.ivTargetStatus = ivTargetStatus;
    this.tvCurrentStatus = tvCurrentStatus;
    this.tvFeatureName = tvFeatureName;
    this.tvTargetStatus = tvTargetStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubscriptionFeatureComparisonRowBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubscriptionFeatureComparisonRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false, and attaching is done by the addView
    // call below. With attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_subscription_feature_comparison_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubscriptionFeatureComparisonRowBinding bind(@NonNull View rootView) {
    // Before each lookup, id is set to the view being looked up. After a break out of the block it
    // therefore holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.ivCurrentStatus;
      ImageView ivCurrentStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCurrentStatus == null) {
        break missingId;
      }

      id = R.id.ivTargetStatus;
      ImageView ivTargetStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivTargetStatus == null) {
        break missingId;
      }

      id = R.id.tvCurrentStatus;
      TextView tvCurrentStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentStatus == null) {
        break missingId;
      }

      id = R.id.tvFeatureName;
      TextView tvFeatureName = ViewBindings.findChildViewById(rootView, id);
      if (tvFeatureName == null) {
        break missingId;
      }

      id = R.id.tvTargetStatus;
      TextView tvTargetStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout.
      return new ItemSubscriptionFeatureComparisonRowBinding((ConstraintLayout) rootView,
          ivCurrentStatus, ivTargetStatus, tvCurrentStatus, tvFeatureName, tvTargetStatus);
    }
    // getResourceName gives the full name in the form package:id/entry, and that name is added to
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
