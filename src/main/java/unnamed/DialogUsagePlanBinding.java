/*
 * Gives typed access to every view of the usage plan dialog layout, so callers skip repeated ID
 * lookups. Both inflate overloads inflate R.layout.dialog_usage_plan and hand the result to bind.
 * bind resolves each required child by ID in a fixed order, wraps the three credit rows in nested
 * CreditsRowBinding objects and passes everything to the constructor. If any child is absent, bind
 * throws a NullPointerException naming the first missing ID, so it never returns a partly filled
 * binding.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnetra.android.app.R;

/**
 * Every field is final and assigned once by the constructor, and getRoot exposes the dialog's top
 * view through the ViewBinding contract.
 */
public final class DialogUsagePlanBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts the inflated root to LinearLayout, so the layout file's root
   * element must be one.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LinearLayout bottomActionsContainer;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView btnUpgrade;

  @NonNull
  public final TextView btnUpgradeToAnnually;

  /**
   * The three CreditsRowBinding fields are nested bindings for the credit rows, each built from
   * the row's container view rather than resolved view by view in this class.
   */
  @NonNull
  public final CreditsRowBinding layoutDailyRefreshCredits;

  @NonNull
  public final CreditsRowBinding layoutExtraCredits;

  @NonNull
  public final CreditsRowBinding layoutPlanCredits;

  @NonNull
  public final TextView tvCreditsRules;

  @NonNull
  public final TextView tvPlanName;

  @NonNull
  public final TextView tvSaveBadge;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalCredits;

  @NonNull
  public final LinearLayout usageDetailsContainer;

  @NonNull
  public final RecyclerView usageDetailsRecycler;

  @NonNull
  public final TextView usageEmptyView;

  @NonNull
  public final TextView usageErrorText;

  @NonNull
  public final ProgressBar usageLoading;

  public DialogUsagePlanBinding(@NonNull LinearLayout root,
      @NonNull LinearLayout bottomActionsContainer, @NonNull ImageView btnClose,
      @NonNull TextView btnUpgrade, @NonNull TextView btnUpgradeToAnnually,
      @NonNull CreditsRowBinding layoutDailyRefreshCredits,
      @NonNull CreditsRowBinding layoutExtraCredits, @NonNull CreditsRowBinding layoutPlanCredits,
      @NonNull TextView tvCreditsRules, @NonNull TextView tvPlanName,
      @NonNull TextView tvSaveBadge, @NonNull TextView tvTitle, @NonNull TextView tvTotalCredits,
      @NonNull LinearLayout usageDetailsContainer, @NonNull RecyclerView usageDetailsRecycler,
      @NonNull TextView usageEmptyView, @NonNull TextView usageErrorText,
      @NonNull ProgressBar usageLoading) {
    this.root = root;
    this.bottomActionsContainer = bottomActionsContainer;
    this.btnClose = btnClose;
    this.btnUpgrade = btnUpgrade;
    this.btnUpgradeToAnnually = btnUpgradeToAnnually;
    this.layoutDailyRefreshCredits = layoutDailyRefreshCredits;
    this.layoutExtraCredits = layoutExtraCredits;
    this.layoutPlanCredits = layoutPlanCredits;
    this.tvCreditsRules = tvCreditsRules;
    this.tvPlanName = tvPlanName;
    this.tvSaveBadge = tvSaveBadge;
    this.tvTitle = tvTitle;
    this.tvTotalCredits = tvTotalCredits;
    this.usageDetailsContainer = usageDetailsContainer;
    this.usageDetailsRecycler = usageDetailsRecycler;
    this.usageEmptyView = usageEmptyView;
    this.usageErrorText = usageErrorText;
    this.usageLoading = usageLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogUsagePlanBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument overload with a null parent and attachToParent false, so no
    // parent supplies layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUsagePlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the parent is passed only so it can supply layout
    // params, and attaching is done by hand below. A caller passing attachToParent true must also
    // pass a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_usage_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUsagePlanBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up; after a failed lookup it still names that view for
    // the error message.
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the return and falling
    // through to the throw below.
    missingId: {
      id = R.id.bottom_actions_container;
      // ViewBindings.findChildViewById searches below rootView for the ID and returns null when
      // nothing matches, which is what each null check here catches.
      LinearLayout bottomActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionsContainer == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnUpgrade;
      TextView btnUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgrade == null) {
        break missingId;
      }

      id = R.id.btnUpgradeToAnnually;
      TextView btnUpgradeToAnnually = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradeToAnnually == null) {
        break missingId;
      }

      id = R.id.layoutDailyRefreshCredits;
      // Credit rows are found as plain Views and then handed to CreditsRowBinding.bind, which
      // resolves the row's own children.
      View layoutDailyRefreshCredits = ViewBindings.findChildViewById(rootView, id);
      if (layoutDailyRefreshCredits == null) {
        break missingId;
      }
      CreditsRowBinding binding_layoutDailyRefreshCredits = CreditsRowBinding.bind(layoutDailyRefreshCredits);

      id = R.id.layoutExtraCredits;
      View layoutExtraCredits = ViewBindings.findChildViewById(rootView, id);
      if (layoutExtraCredits == null) {
        break missingId;
      }
      CreditsRowBinding binding_layoutExtraCredits = CreditsRowBinding.bind(layoutExtraCredits);

      id = R.id.layoutPlanCredits;
      View layoutPlanCredits = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlanCredits == null) {
        break missingId;
      }
      CreditsRowBinding binding_layoutPlanCredits = CreditsRowBinding.bind(layoutPlanCredits);

      id = R.id.tvCreditsRules;
      TextView tvCreditsRules = ViewBindings.findChildViewById(rootView, id);
      if (tvCreditsRules == null) {
        break missingId;
      }

      id = R.id.tv_plan_name;
      TextView tvPlanName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanName == null) {
        break missingId;
      }

      id = R.id.tvSaveBadge;
      TextView tvSaveBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSaveBadge == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalCredits;
      TextView tvTotalCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCredits == null) {
        break missingId;
      }

      id = R.id.usage_details_container;
      LinearLayout usageDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (usageDetailsContainer == null) {
        break missingId;
      }

      id = R.id.usage_details_recycler;
      RecyclerView usageDetailsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (usageDetailsRecycler == null) {
        break missingId;
      }

      id = R.id.usage_empty_view;
      TextView usageEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (usageEmptyView == null) {
        break missingId;
      }

      id = R.id.usage_error_text;
      TextView usageErrorText = ViewBindings.findChildViewById(rootView, id);
      if (usageErrorText == null) {
        break missingId;
      }

      id = R.id.usage_loading;
      ProgressBar usageLoading = ViewBindings.findChildViewById(rootView, id);
      if (usageLoading == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new DialogUsagePlanBinding((LinearLayout) rootView, bottomActionsContainer, btnClose,
          btnUpgrade, btnUpgradeToAnnually, binding_layoutDailyRefreshCredits,
          binding_layoutExtraCredits, binding_layoutPlanCredits, tvCreditsRules, tvPlanName,
          tvSaveBadge, tvTitle, tvTotalCredits, usageDetailsContainer, usageDetailsRecycler,
          usageEmptyView, usageErrorText, usageLoading);
    }
    // Turns the numeric ID into its resource name in package:type/entry form, e.g. ending in
    // id/usage_loading when the progress bar is absent, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
