/*
 * Builds the Android views of a subscription screen in code: a feature list that can fold away its
 * lower rows, a two-column comparison table of current and target plans, plan tabs and plan price
 * cards. For the feature list, populateFeatureList groups items by level, calls needsRebuild and,
 * only when needed, addGroupedFeatureViews, then applyFeatureVisibility, then adds or removes the
 * show-more toggle. All state between calls lives on the container views: a per-child index tag, a
 * features-hash tag on the container and the toggle's fixed view id. For the table,
 * bindComparisonTable binds headers, inflates rows, then runs layoutColumns to fit column widths
 * and one shared status font size.
 */
package android.alibaba.member.subscription.ui;

import android.alibaba.member.subscription.data.model.Discount;
import android.alibaba.member.subscription.data.model.Plan;
import android.alibaba.member.subscription.ui.model.SubscriptionFeatureModel;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.picture.widget.LoadableImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.FeatureItem;
import unnamed.FeatureLabel;

/**
 * Holds only static methods and constants; none of its methods write a static field, so each call
 * works only on the views and data passed in.
 */
public class SubscriptionUIHelper {
    public static final float TEXT_SIZE_BODY_SP = 12.0F;
    public static final float TEXT_SIZE_MIN_SP = 11.0F;
    /**
     * Scale for bold accent segments in styled label text: in a 12sp view a bold segment draws at
     * about 12 × 1.1666666 ≈ 14sp.
     */
    public static final float BOLD_TEXT_SCALE = 1.1666666F;
    public static final int MARGIN_MEDIUM_DP = 12;
    public static final int BADGE_PADDING_HORIZONTAL_DP = 8;
    public static final int BADGE_PADDING_VERTICAL_DP = 2;
    public static final int BADGE_HEIGHT_DP = 16;
    public static final int BADGE_MARGIN_DP = 12;
    public static final int DESCRIPTION_MARGIN_TOP_DP = 4;
    public static final int CURRENCY_MARGIN_DP = 4;
    public static final int TAB_HEIGHT_DP = 36;
    public static final int TAB_TEXT_SIZE_SP = 14;
    public static final int ARROW_SIZE_DP = 20;
    public static final int CURRENCY_TEXT_SIZE_SP = 12;
    public static final int DESCRIPTION_TEXT_SIZE_SP = 12;
    public static final int BADGE_TEXT_SIZE_SP = 10;
    public static final int DIVIDER_MARGIN_DP = 12;
    public static final int FEATURE_ITEM_PADDING_DP = 4;
    public static final int FEATURE_ICON_SIZE_DP = 16;
    public static final int FEATURE_ICON_MARGIN_DP = 8;
    public static final int TOGGLE_MARGIN_TOP_DP = 8;
    /**
     * Highest child index that stays visible while the list is collapsed: indices 0 to 5 show, so
     * six views, dividers included, remain on screen.
     */
    public static final int MAX_VISIBLE_ROWS = 5;
    /**
     * Floor for each status column width, also applied after proportional shrinking in
     * layoutColumns.
     */
    public static final int MIN_HEADER_WIDTH_DP = 44;
    /**
     * Ceiling for each status column width while layoutColumns tries font sizes.
     */
    public static final int MAX_COLUMN_WIDTH_DP = 104;
    /**
     * Width held back for the feature-name column when layoutColumns decides whether the status
     * columns must shrink.
     */
    public static final int RESERVED_WIDTH_DP = 96;
    /**
     * Cap on the feature-name width that layoutColumns tries to leave free next to the status
     * columns.
     */
    public static final int MAX_LABEL_WIDTH_DP = 132;
    public static final int COLUMN_GAP_DP = 12;
    public static final int CURRENT_COLUMN_GAP_DP = 8;
    /**
     * Subtracted from the screen width when no measured view width is yet available.
     */
    public static final int SCREEN_HORIZONTAL_MARGIN_DP = 64;
    /**
     * Candidate status font sizes, largest first; the width loop in layoutColumns stops before
     * 10sp, but the final size pick can still fall back to 10sp.
     */
    public static final float[] FONT_SIZE_STEPS_SP = new float[]{TEXT_SIZE_BODY_SP, TEXT_SIZE_MIN_SP, 10f};

    /**
     * Clears the container and rebuilds it from the grouped map in its iteration order: a divider
     * before every group but the first, then one row per item. Each added view gets a running
     * index tag, so dividers count toward MAX_VISIBLE_ROWS just like rows.
     */
    public static void addGroupedFeatureViews(LinearLayout container, Map<Integer, List<FeatureItem>> groupedFeatures, Context context) {
        int index = 0;
        container.removeAllViews();

        boolean first = true;
        for (Map.Entry<Integer, List<FeatureItem>> entry : groupedFeatures.entrySet()) {
            List<FeatureItem> items = entry.getValue();

            if (!first) {
                View dividerView = createDividerView(context);
                // Index is taken before the rows of the next group, so with groups of 2 and 3
                // items the indices run 0,1 for rows, 2 for the divider, and 3,4,5 for rows.
                dividerView.setTag(R.id.subscription_view_index, index++);
                container.addView(dividerView);
            }
            first = false;

            for (FeatureItem feature : items) {
                LinearLayout itemView = createFeatureItemView(context, feature);
                itemView.setTag(R.id.subscription_view_index, index++);
                container.addView(itemView);
            }
        }

        // Calculate and store hash of all features
        List<FeatureItem> allFeatures = new ArrayList<>();
        for (List<FeatureItem> items : groupedFeatures.values()) {
            allFeatures.addAll(items);
        }
        // The hash covers the items in grouped order and is stored on the container, where
        // needsRebuild reads it on the next call.
        int featuresHash = computeFeaturesHash(allFeatures);
        container.setTag(R.id.subscription_features_hash, featuresHash);
    }

    /**
     * Folds each feature's icon string, level and label texts into a 31-based rolling hash,
     * skipping null features, null labels and null label texts. An empty list returns 1, int
     * overflow simply wraps, and label types are not part of the hash, so a change only in bold or
     * plain styling gives the same value.
     */
    public static int computeFeaturesHash(List<FeatureItem> features) {
        int hash = 1;
        for (FeatureItem feature : features) {
            if (feature == null) continue;
            hash = 31 * hash + (feature.icon != null ? feature.icon.hashCode() : 0);
            hash = 31 * hash + feature.level;
            if (feature.labels != null) {
                for (FeatureLabel label : feature.labels) {
                    if (label == null) continue;
                    if (label.label != null) {
                        hash = 31 * hash + label.label.hashCode();
                    }
                }
            }
        }
        return hash;
    }

    /**
     * Builds one horizontal row with 4dp top and bottom padding; the icon is added only when the
     * icon string is non-empty, so rows without one start directly with the label text.
     */
    public static LinearLayout createFeatureItemView(Context context, FeatureItem feature) {
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        itemLayout.setPadding(0, dpToPx(context, 4), 0, dpToPx(context, 4));

        if (!TextUtils.isEmpty(feature.icon)) {
            LoadableImageView iconView = createFeatureIcon(context, feature.icon);
            itemLayout.addView(iconView);
        }

        TextView labelView = createFeatureLabelView(context, feature.labels);
        itemLayout.addView(labelView);

        return itemLayout;
    }

    /**
     * Never returns null; bold labels still get a bold StyleSpan here, but no accent color or size
     * change, since applyBoldStyle is false and the 0 color is never used.
     */
    @NonNull
    public static CharSequence plainLabelText(List<FeatureLabel> labels) {
        return buildLabelText(labels, false, 0);
    }

    /**
     * Used for status text; bold labels also get the given color and the BOLD_TEXT_SCALE size.
     */
    public static CharSequence styledLabelText(List<FeatureLabel> labels, int accentColor) {
        return buildLabelText(labels, true, accentColor);
    }


    /**
     * Joins label texts in list order after trimming each, dropping null or empty ones. A space
     * goes between two segments only when both facing characters are non-whitespace and non-CJK,
     * so "Up to" + "10" + "GB" gives "Up to 10 GB", while a CJK word followed by "10" joins with
     * no space. Null or empty input returns "".
     */
    @NonNull
    public static CharSequence buildLabelText(List<FeatureLabel> labels, boolean applyBoldStyle, int accentColor) {
        if (labels == null || labels.isEmpty()) return "";
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        for (int i = 0; i < labels.size(); i++) {
            FeatureLabel item = labels.get(i);
            // A null item gives empty text and is skipped, which also keeps the item.type read
            // below from seeing a null item.
            String text = item != null && item.label != null ? item.label.trim() : "";
            if (text.isEmpty()) continue;

            if (ssb.length() > 0 && needsSpaceBetween(ssb.charAt(ssb.length() - 1), text.charAt(0))) {
                ssb.append(' ');
            }

            // Start is taken after any added space, so the spans below cover only this label's own
            // text.
            int start = ssb.length();
            ssb.append(text);

            // Constant-first equalsIgnoreCase makes a null type count as plain.
            if ("bold".equalsIgnoreCase(item.type)) {
                ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (applyBoldStyle) {
                    ssb.setSpan(new ForegroundColorSpan(accentColor), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new RelativeSizeSpan(BOLD_TEXT_SCALE), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return ssb;
    }

    /**
     * Whitespace on either side already separates the texts, and CJK text is written without
     * spaces, so either case returns false.
     */
    public static boolean needsSpaceBetween(char prev, char next) {
        if (Character.isWhitespace(prev) || Character.isWhitespace(next)) return false;
        return !isCjkCharacter(prev) && !isCjkCharacter(next);
    }

    /**
     * Checks a single UTF-16 char against radical, CJK punctuation, kana, CJK ideograph (basic,
     * extension A, compatibility) and fullwidth form blocks; characters outside the Basic
     * Multilingual Plane arrive as surrogates and therefore count as non-CJK.
     */
    public static boolean isCjkCharacter(char ch) {
        return (ch >= '\u2E80' && ch <= '\u303F')
                || (ch >= '\u3040' && ch <= '\u31FF')
                || (ch >= '\u3400' && ch <= '\u4DBF')
                || (ch >= '\u4E00' && ch <= '\u9FFF')
                || (ch >= '\uF900' && ch <= '\uFAFF')
                || (ch >= '\uFF00' && ch <= '\uFF60')
                || (ch >= '\uFFE0' && ch <= '\uFFE6');
    }


    /**
     * Plain 14sp label for a feature-list row; bold labels keep only their bold weight here.
     */
    public static TextView createFeatureLabelView(Context context, List<FeatureLabel> labels) {
        TextView labelView = new TextView(context);
        labelView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTextColor(context.getColor(R.color.accio_on_primary));
        labelView.setText(plainLabelText(labels));
        return labelView;
    }

    /**
     * Returns true when no hash was stored yet, when the stored hash differs from one computed
     * over the given list, or when the container has no children, which covers a container emptied
     * elsewhere after the hash was set.
     */
    public static boolean needsRebuild(LinearLayout container, List<FeatureItem> features) {
        Object cachedHashTag = container.getTag(R.id.subscription_features_hash);
        int newHash = computeFeaturesHash(features);
        return cachedHashTag == null
                || !cachedHashTag.equals(newHash)
                || container.getChildCount() == 0;
    }

    /**
     * Looks the toggle up by its fixed id, so it removes nothing when the list never needed one.
     */
    public static void removeShowMoreButton(LinearLayout container) {
        View existingButton = container.findViewById(R.id.subscription_show_more_button);
        if (existingButton != null) {
            container.removeView(existingButton);
        }
    }

    /**
     * Updating the existing toggle avoids a second copy; a new one is appended after all feature
     * views, and a later rebuild removes it with everything else so it is re-added at the end.
     */
    public static void addOrUpdateShowMoreButton(LinearLayout container, Context context,
                                                 boolean isExpanded, OnClickCallback callback) {
        LinearLayout existingButton = container.findViewById(R.id.subscription_show_more_button);
        if (existingButton != null) {
            updateShowMoreButton(existingButton, context, isExpanded, callback);
        } else {
            LinearLayout expandableToggle = createShowMoreToggle(context, isExpanded, callback);
            expandableToggle.setId(R.id.subscription_show_more_button);
            container.addView(expandableToggle);
        }
    }

    /**
     * Width 0 with weight 1 splits the parent row evenly among tabs; clipping is turned off on the
     * tab so the selected tab's badge, pulled up by a -8dp top margin, can draw above the tab's
     * edge.
     */
    public static FrameLayout createPlanTab(Context context, String text, boolean isSelected, View.OnClickListener listener) {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                dpToPx(context, 36),
                1f));
        container.setOnClickListener(listener);
        container.setClipChildren(false);
        container.setClipToPadding(false);

        TextView tabText = new TextView(context);
        tabText.setText(text);
        tabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tabText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // 17 is the value of Gravity.CENTER.
        tabText.setGravity(17);
        tabText.setBackgroundResource(R.drawable.bg_subscription_seg_tab_unselected);
        tabText.setTextColor(context.getColor(R.color.accio_on_secondary));
        tabText.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The inner text and badge are not clickable, so touches reach the tab container and its
        // listener.
        tabText.setClickable(false);
        container.addView(tabText);

        if (isSelected) {
            TextView popularBadge = new TextView(context);
            popularBadge.setText(context.getString(R.string.subscription_badge_popular));
            popularBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            popularBadge.setTextColor(context.getColor(R.color.white));
            popularBadge.setBackgroundResource(R.drawable.bg_subscription_badge_green);
            popularBadge.setPadding(dpToPx(context, 8), dpToPx(context, 2),
                    dpToPx(context, 8), dpToPx(context, 2));

            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.gravity = Gravity.END | Gravity.TOP;
            badgeParams.topMargin = dpToPx(context, -8);
            badgeParams.rightMargin = dpToPx(context, 4);
            popularBadge.setLayoutParams(badgeParams);
            popularBadge.setClickable(false);
            container.addView(popularBadge);
        }

        return container;
    }

    /**
     * Builds an end-aligned text-plus-arrow row whose label and arrow image both follow
     * isExpanded; a null callback makes the tap do nothing.
     */
    public static LinearLayout createShowMoreToggle(Context context, boolean isExpanded, OnClickCallback callback) {
        LinearLayout toggle = new LinearLayout(context);
        toggle.setOrientation(LinearLayout.HORIZONTAL);
        toggle.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        toggleParams.topMargin = dpToPx(context, 8);
        toggle.setLayoutParams(toggleParams);

        TextView text = new TextView(context);
        text.setText(isExpanded ?
                context.getString(R.string.atm_chat_dynamic_card_show_less) :
                context.getString(R.string.atm_chat_dynamic_card_show_more));
        // The one-argument setTextSize is in sp units, so this matches the 14sp used elsewhere.
        text.setTextSize(14f);
        text.setTextColor(context.getColor(R.color.accio_on_primary));
        text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Apply underline to text
        text.getPaint().setUnderlineText(true);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(isExpanded ? R.drawable.ic_show_less_up : R.drawable.ic_show_more_down);
        arrow.setColorFilter(ContextCompat.getColor(context, R.color.accio_on_primary), PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dpToPx(context, 20), dpToPx(context, 20));
        arrowParams.leftMargin = dpToPx(context, 4);
        arrow.setLayoutParams(arrowParams);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        toggle.addView(text);
        toggle.addView(arrow);
        toggle.setClickable(true);
        toggle.setFocusable(true);
        toggle.setBackground(null);
        toggle.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick();
            }
        });

        return toggle;
    }

    /**
     * A 0.5dp full-width line with 12dp above and below, placed between level groups.
     */
    public static View createDividerView(Context context) {
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dp2px(0.5f)
        );
        params.topMargin = dpToPx(context, DIVIDER_MARGIN_DP);
        params.bottomMargin = dpToPx(context, DIVIDER_MARGIN_DP);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(context.getColor(R.color.accio_outline_light_grey));
        return divider;
    }


    /**
     * Adding 0.5 before truncating rounds positive values to nearest, e.g. 4dp at density 2.625
     * gives 10.5 + 0.5 = 11px. Negative values truncate toward zero instead: -8dp at density 3
     * gives -24 + 0.5 = -23.5, which becomes -23.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Finds the TextView and ImageView among the toggle's children and resets label and arrow to
     * the new state.
     */
    public static void updateShowMoreButton(LinearLayout button, Context context,
                                            boolean isExpanded, OnClickCallback callback) {
        TextView text = null;
        ImageView arrow = null;

        for (int i = 0; i < button.getChildCount(); i++) {
            View child = button.getChildAt(i);
            if (child instanceof TextView) {
                text = (TextView) child;
            } else if (child instanceof ImageView) {
                arrow = (ImageView) child;
            }
        }

        if (text != null) {
            text.setText(isExpanded ?
                    context.getString(R.string.atm_chat_dynamic_card_show_less) :
                    context.getString(R.string.atm_chat_dynamic_card_show_more));
        }
        if (arrow != null) {
            arrow.setImageResource(isExpanded ? R.drawable.ic_show_less_up : R.drawable.ic_show_more_down);
        }

        // The listener is replaced each time because the caller's callback captures the flipped
        // state; keeping the old one would repeat the same expand or collapse on every tap.
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick();
            }
        });
    }

    /**
     * Returns the header's inner width, else the feature container's inner width, else the screen
     * width minus 64dp; a width of 0, as before the first layout pass, skips to the next source.
     */
    public static int availableWidth(Context context, View header, View featureContainer) {
        if (header != null && header.getWidth() > 0) {
            return header.getWidth() - header.getPaddingLeft() - header.getPaddingRight();
        }
        if (featureContainer != null && featureContainer.getWidth() > 0) {
            return featureContainer.getWidth() - featureContainer.getPaddingLeft() - featureContainer.getPaddingRight();
        }
        return context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, SCREEN_HORIZONTAL_MARGIN_DP);
    }

    /**
     * A null row or a missing header view is tolerated; the current header is hidden with GONE
     * when showCurrent is false so it takes no space.
     */
    public static void bindPlanHeaders(View headerRow, boolean showCurrent, String currentText, String targetText) {
        if (headerRow == null) {
            return;
        }

        TextView currentHeader = headerRow.findViewById(R.id.tvCurrentPlanHeader);
        if (currentHeader != null) {
            if (showCurrent) {
                currentHeader.setVisibility(View.VISIBLE);
                currentHeader.setText(currentText);
            } else {
                currentHeader.setVisibility(View.GONE);
            }
        }

        TextView targetHeader = headerRow.findViewById(R.id.tvTargetPlanHeader);
        if (targetHeader != null) {
            targetHeader.setText(targetText);
        }
    }

    /**
     * Ignores null views, non-positive widths and views without layout params, and skips
     * setLayoutParams when the width already matches so no extra layout request is made.
     */
    public static void setFixedWidth(View view, int width) {
        if (view == null || width <= 0) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || params.width == width) {
            return;
        }

        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Only children carrying an Integer index tag are touched, so the toggle and untagged views
     * keep their own visibility. When collapsed, a view with index 6 or above is hidden.
     */
    public static void applyFeatureVisibility(LinearLayout container, boolean isExpanded) {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            if (child.getId() != R.id.subscription_show_more_button) {
                // 通过 ViewIndex 标签判断是否需要隐藏
                Object indexObj = child.getTag(R.id.subscription_view_index);
                if (indexObj instanceof Integer) {
                    int index = (Integer) indexObj;
                    boolean shouldHide = !isExpanded && index > MAX_VISIBLE_ROWS;
                    child.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Measures every row's target status text, and the current one when included, with one paint
     * at the given size, and returns false at the first text wider than its column. rows must be
     * non-empty because the paint is copied from the first row; if that row lacks the status view
     * the paint is null and each view's own paint is used.
     */
    public static boolean doTextsFit(Context context, List<View> rows,
                                     float textSizeSp, int targetWidth, int currentWidth, boolean includeCurrent) {
        TextPaint measurePaint = createPaintForTextSize(rows.get(0).findViewById(R.id.tvTargetStatus), textSizeSp, context);
        for (View planRow : rows) {
            TextView tvTarget = planRow.findViewById(R.id.tvTargetStatus);
            if (measureTextWidth(tvTarget, measurePaint) > targetWidth) {
                return false;
            }
            if (includeCurrent) {
                TextView tvCurrent = planRow.findViewById(R.id.tvCurrentStatus);
                if (measureTextWidth(tvCurrent, measurePaint) > currentWidth) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sizes the target and current status columns and picks one status font size for all rows. It
     * tries 12sp then 11sp, stopping at the first size where all texts fit their clamped columns
     * and enough room remains for the feature names. It then shrinks the columns if they still
     * exceed the space left after the reserved width, writes the widths to the headers, and picks
     * the largest size whose texts fit the final widths. rows must be non-empty.
     */
    public static void layoutColumns(Context context, View headerRow, LinearLayout featureContainer,
                                     List<View> rows, boolean includeCurrent) {
        final int minHeaderWidth = dpToPx(context, MIN_HEADER_WIDTH_DP);
        final int maxColumnWidth = dpToPx(context, MAX_COLUMN_WIDTH_DP);

        TextView currentHeaderText = headerRow != null ? headerRow.findViewById(R.id.tvCurrentPlanHeader) : null;
        TextView targetHeaderText = headerRow != null ? headerRow.findViewById(R.id.tvTargetPlanHeader) : null;
        TextView samplePlanText = rows.get(0).findViewById(R.id.tvTargetStatus);

        // Header texts are measured with their own paints; a missing header measures 0 and falls
        // back to the minimum width.
        int requiredTargetWidth = Math.max(minHeaderWidth, measureTextWidth(targetHeaderText, null));
        int requiredCurrentWidth = includeCurrent ? Math.max(minHeaderWidth, measureTextWidth(currentHeaderText, null)) : 0;

        // 计算可用空间：封装处理的 padding 间距 + 内部边距
        int interColumnGap = dpToPx(context, MARGIN_MEDIUM_DP) + (includeCurrent ? dpToPx(context, CURRENT_COLUMN_GAP_DP) : 0);
        // Space for both status columns and the feature-name column together, after the fixed gaps
        // are taken out.
        int availableFeatureSpace = availableWidth(context, headerRow, featureContainer) - interColumnGap;
        // Names longer than the cap are not given more room, so a very long name cannot force the
        // status columns to shrink further.
        int featureLabelWidth = Math.min(maxFeatureNameWidth(rows, headerRow), dpToPx(context, MAX_LABEL_WIDTH_DP));

        // 计算 target / current 列最终宽度
        int currentColumnWidth = includeCurrent ? maxColumnWidth : 0;
        int targetColumnWidth = maxColumnWidth;
        for (float sp : FONT_SIZE_STEPS_SP) {
            // Stops before the 10sp step; the smallest size is only reached by the final fit check
            // below.
            if (sp < TEXT_SIZE_MIN_SP) break;
            TextPaint measurePaint = createPaintForTextSize(samplePlanText, sp, context);
            int maxTargetWidth = 0;
            int maxCurrentWidth = 0;

            for (View planRow : rows) {
                TextView target = planRow.findViewById(R.id.tvTargetStatus);
                maxTargetWidth = Math.max(maxTargetWidth, measureTextWidth(target, measurePaint));
                if (includeCurrent) {
                    TextView current = planRow.findViewById(R.id.tvCurrentStatus);
                    maxCurrentWidth = Math.max(maxCurrentWidth, measureTextWidth(current, measurePaint));
                }
            }
            // Each column takes its widest text, at least the header width, at most the cap: with
            // a 60px text, 44px required and 104px cap it gets 60px; a 130px text is capped at
            // 104px, which makes contentFits false.
            targetColumnWidth = Math.min(Math.max(maxTargetWidth, requiredTargetWidth), maxColumnWidth);
            if (includeCurrent) {
                currentColumnWidth = Math.min(Math.max(maxCurrentWidth, requiredCurrentWidth), maxColumnWidth);
            } else {
                currentColumnWidth = 0;
            }

            // When no current column is shown both current values stay 0, so only the target side
            // decides the result. If no step passes, the widths from the 11sp step remain.
            boolean contentFits = maxTargetWidth <= targetColumnWidth && maxCurrentWidth <= currentColumnWidth;
            if (contentFits && availableFeatureSpace - targetColumnWidth - currentColumnWidth >= featureLabelWidth) {
                break;
            }
        }

        int maxAvailableSpace = availableFeatureSpace - dpToPx(context, RESERVED_WIDTH_DP);
        int totalColumnWidth = currentColumnWidth + targetColumnWidth;
        // Proportional shrink at density 1: target and current at 100px each with 150px allowed
        // gives a factor of 0.75, so both become 75px. Each result is floored at the minimum
        // header width, so the total can still exceed the limit.
        if (maxAvailableSpace > 0 && totalColumnWidth > maxAvailableSpace) {
            float scaleFactor = (float) maxAvailableSpace / totalColumnWidth;
            targetColumnWidth = Math.max(minHeaderWidth, (int) (targetColumnWidth * scaleFactor));
            if (includeCurrent) {
                currentColumnWidth = Math.max(minHeaderWidth, (int) (currentColumnWidth * scaleFactor));
            }
        }

        setFixedWidth(targetHeaderText, targetColumnWidth);
        if (includeCurrent) {
            setFixedWidth(currentHeaderText, currentColumnWidth);
        }

        // Defaults to the last, smallest step when no size fits the final widths.
        float bestTextSize = FONT_SIZE_STEPS_SP[FONT_SIZE_STEPS_SP.length - 1];
        for (float sp : FONT_SIZE_STEPS_SP) {
            if (doTextsFit(context, rows, sp, targetColumnWidth, currentColumnWidth, includeCurrent)) {
                bestTextSize = sp;
                break;
            }
        }

        // Status views get the same widths as their headers, so each column lines up under its
        // title.
        for (View planRow : rows) {
            setFeatureTextSize(planRow.findViewById(R.id.tvTargetStatus), targetColumnWidth, bestTextSize);
            if (includeCurrent) {
                setFeatureTextSize(planRow.findViewById(R.id.tvCurrentStatus), currentColumnWidth, bestTextSize);
            }
        }
    }

    /**
     * 构建 plan 行，容器或数据为空时返回空列表
     */
    public static List<View> buildFeatureRows(LinearLayout featureContainer,
                                              List<SubscriptionFeatureModel> featureModels, Context context,
                                              boolean includeCurrent) {
        List<View> planRows = new ArrayList<>();
        if (featureContainer == null || featureModels == null || featureModels.isEmpty()) {
            return planRows;
        }

        // Reached only with data present; null or empty input returns early and leaves the
        // container's old children in place.
        featureContainer.removeAllViews();
        // A LinkedHashMap keeps levels in first-seen order, so rows of one level sit together;
        // unlike the feature list, no dividers are added between levels.
        Map<Integer, List<SubscriptionFeatureModel>> grouped = new LinkedHashMap<>();
        for (SubscriptionFeatureModel model : featureModels) {
            int level = model.getLevel();
            List<SubscriptionFeatureModel> list = grouped.get(level);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(level, list);
            }
            list.add(model);
        }

        for (Map.Entry<Integer, List<SubscriptionFeatureModel>> entry : grouped.entrySet()) {
            List<SubscriptionFeatureModel> groupList = entry.getValue();
            for (SubscriptionFeatureModel planFeatureModel : groupList) {
                View view = createFeatureRow(context, planFeatureModel, includeCurrent);
                featureContainer.addView(view);
                planRows.add(view);
            }
        }
        return planRows;
    }

    /**
     * Headers are bound first so layoutColumns measures their final text; layout is skipped for
     * zero rows because layoutColumns reads the first row.
     */
    public static void bindComparisonTable(View headerRow, LinearLayout featureContainer, List<SubscriptionFeatureModel> featureModels, Context context, boolean includeCurrent, String currentText, String targetText) {
        bindPlanHeaders(headerRow, includeCurrent, currentText, targetText);
        List<View> planRows = buildFeatureRows(featureContainer, featureModels, context, includeCurrent);
        if (planRows.isEmpty()) {
            return;
        }
        layoutColumns(context, headerRow, featureContainer, planRows, includeCurrent);
    }

    /**
     * Width in whole pixels of the view's text plus its horizontal padding and 1px: 57.2px of text
     * with 4px padding on each side gives 58 + 8 + 1 = 67. A null view or empty text measures 0,
     * and a null paint means the view's own paint is used.
     */
    public static int measureTextWidth(TextView view, TextPaint paint) {
        if (view == null) {
            return 0;
        }
        CharSequence text = view.getText();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        TextPaint usePaint = paint != null ? paint : view.getPaint();
        return (int) Math.ceil(Layout.getDesiredWidth(text, usePaint))
                + view.getPaddingLeft()
                + view.getPaddingRight() + 1;
    }

    /**
     * The feature-name column header counts too, so the label column is never sized below its
     * title.
     */
    public static int maxFeatureNameWidth(List<View> planRows, View headerRow) {
        int max = 0;
        if (headerRow != null) {
            max = measureTextWidth(headerRow.findViewById(R.id.tvFeatureHeader), null);
        }
        for (View planRow : planRows) {
            max = Math.max(max, measureTextWidth(planRow.findViewById(R.id.tvFeatureName), null));
        }
        return max;
    }

    /**
     * With more than one label, the first label is the feature name and the rest form the status
     * text shown by bindFeatureStatus, with the status icon hidden. For ["Storage", "10", "GB"]
     * the name is "Storage" and the target status reads "10 GB". With zero or one label the whole
     * label list becomes the name, status text stays empty and the icon is shown.
     */
    public static View createFeatureRow(Context context, SubscriptionFeatureModel featureModel, boolean includeCurrent) {
        View row = LayoutInflater.from(context).inflate(R.layout.item_subscription_feature_comparison_row, null);
        FeatureItem feature = featureModel.getFeature();
        TextView tvFeatureName = row.findViewById(R.id.tvFeatureName);

        if (feature != null && feature.labels != null && feature.labels.size() > 1) {
            FeatureLabel firstLabel = feature.labels.get(0);
            // This first label is shown as given, without the trimming that plainLabelText
            // applies.
            String labelText = (firstLabel != null && firstLabel.label != null) ? firstLabel.label : "";
            tvFeatureName.setText(labelText);
        } else {
            tvFeatureName.setText(plainLabelText(feature != null ? feature.labels : null));
        }

        TextView tvCurrent = row.findViewById(R.id.tvCurrentStatus);
        if (includeCurrent) {
            tvCurrent.setVisibility(View.VISIBLE);
            bindFeatureStatus(tvCurrent, false, context, featureModel);
        } else {
            tvCurrent.setVisibility(View.GONE);
        }

        TextView tvTarget = row.findViewById(R.id.tvTargetStatus);
        bindFeatureStatus(tvTarget, true, context, featureModel);

        // The current icon is hidden when the current feature has status text; otherwise one of
        // two drawables is chosen by getCurrentStatus().
        ImageView ivCurrent = row.findViewById(R.id.ivCurrentStatus);
        if (includeCurrent) {
            FeatureItem currentFeature = featureModel.getCurrentFeature();
            if (currentFeature != null && currentFeature.labels != null && currentFeature.labels.size() > 1) {
                ivCurrent.setVisibility(View.GONE);
            } else {
                ivCurrent.setVisibility(View.VISIBLE);
                ivCurrent.setImageResource(featureModel.getCurrentStatus() ?
                        R.drawable.accio_correct_style_gary :
                        R.drawable.accio_gary_line);
            }
        } else {
            ivCurrent.setVisibility(View.GONE);
        }

        ImageView ivTarget = row.findViewById(R.id.ivTargetStatus);
        if (feature != null && feature.labels != null && feature.labels.size() > 1) {
            ivTarget.setVisibility(View.GONE);
        } else {
            ivTarget.setVisibility(View.VISIBLE);
        }

        // Must run after the icon visibilities above are set, because it reads them to pick the
        // constraint anchor.
        updateFeatureNameConstraint(row, includeCurrent);
        return row;
    }

    /**
     * Ends the feature name at the leftmost status element: the current column when it is shown,
     * else the target column, preferring the visible icon over the text view. Layout params are
     * set again only when the anchor changes, and views not in a ConstraintLayout are left
     * untouched.
     */
    public static void updateFeatureNameConstraint(View row, boolean includeCurrent) {
        TextView tvFeatureName = row.findViewById(R.id.tvFeatureName);
        if (tvFeatureName == null || !(tvFeatureName.getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
            return;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tvFeatureName.getLayoutParams();
        int targetId = 0;

        if (includeCurrent) {
            View ivCurrent = row.findViewById(R.id.ivCurrentStatus);
            if (ivCurrent != null && ivCurrent.getVisibility() == View.VISIBLE) {
                targetId = R.id.ivCurrentStatus;
            } else {
                targetId = R.id.tvCurrentStatus;
            }
        } else {
            View ivTarget = row.findViewById(R.id.ivTargetStatus);
            if (ivTarget != null && ivTarget.getVisibility() == View.VISIBLE) {
                targetId = R.id.ivTargetStatus;
            } else {
                targetId = R.id.tvTargetStatus;
            }
        }

        if (params.endToStart != targetId) {
            params.endToStart = targetId;
            tvFeatureName.setLayoutParams(params);
        }
    }

    public static void renderFeatureList(@NonNull LinearLayout container,
                                         @NonNull List<FeatureItem> features,
                                         @NonNull Context context,
                                         boolean isShowMore,
                                         boolean canExpand) {
        populateFeatureList(container, features, context, isShowMore, canExpand);
    }

    /**
     * Copies the reference view's paint so typeface and flags match, then sets the size from sp to
     * pixels using the display metrics. A null reference returns null, which measureTextWidth
     * treats as use the view's own paint.
     */
    public static TextPaint createPaintForTextSize(TextView reference, float textSizeSp, Context context) {
        if (reference == null) {
            return null;
        }
        TextPaint paint = new TextPaint();
        paint.set(reference.getPaint());
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSizeSp,
                context.getResources().getDisplayMetrics()));
        return paint;
    }

    /**
     * Applies the chosen font size and fixes the width so every status cell in a column matches
     * its header.
     */
    public static void setFeatureTextSize(TextView view, int width, float textSizeSp) {
        if (view == null) {
            return;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        setFixedWidth(view, width);
    }

    /**
     * Target rows use the brand accent color for bold segments and current rows a secondary color;
     * the text starts at 12sp and layoutColumns may lower it later. With one label or none the
     * text is set empty, which measureTextWidth counts as width 0.
     */
    public static void bindFeatureStatus(TextView textView, boolean isTargetPlan, Context context, SubscriptionFeatureModel featureModel) {
        FeatureItem planFeature;
        if (isTargetPlan) {
            planFeature = featureModel.getFeature();
        } else {
            planFeature = featureModel.getCurrentFeature();
        }

        if (planFeature != null && planFeature.labels != null && planFeature.labels.size() > 1) {
            int accentColor = context.getColor(isTargetPlan ? R.color.accio_accent_brand_color : R.color.accio_on_secondary);
            // subList skips the first label, which createFeatureRow shows as the feature name.
            textView.setText(styledLabelText(planFeature.labels.subList(1, planFeature.labels.size()), accentColor));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_BODY_SP);
        } else {
            textView.setText("");
        }
    }

    public static void populateFeatureList(@NonNull LinearLayout container, @NonNull List<FeatureItem> features,
                                           @NonNull Context context, boolean isShowMore, boolean canExpand) {
        // An empty list returns without clearing, so any previous views stay as they were.
        if (features.isEmpty()) return;

        // Group features by level
        Map<Integer, List<FeatureItem>> groupedByLevel = new LinkedHashMap<>();
        for (FeatureItem feature : features) {
            // Null items are skipped here, so they never produce rows or dividers.
            if (feature == null) continue;

            int level = feature.level;
            List<FeatureItem> levelItems = groupedByLevel.get(level);
            if (levelItems == null) {
                levelItems = new ArrayList<>();
                groupedByLevel.put(level, levelItems);
            }
            levelItems.add(feature);
        }
        // Counts the views that will be built, dividers included, so the button shows only when
        // some view index lies above MAX_VISIBLE_ROWS.
        int viewCount = groupedByLevel.size() - 1;
        for (List<FeatureItem> items : groupedByLevel.values()) {
            viewCount += items.size();
        }
        // Matches the index rule in applyFeatureVisibility: two groups of three give 1 divider + 6
        // rows = 7 views with indices 0 to 6, and 7 > 6 shows the button. Six views stop at index
        // 5, so no button.
        boolean shouldShowMore = canExpand && viewCount > MAX_VISIBLE_ROWS + 1;

        // Rebuild container if hash changed or empty. 避免每次全部清除重建
        if (needsRebuild(container, features)) {
            addGroupedFeatureViews(container, groupedByLevel, context);
        }

        // Applied on every call, rebuilt or not, so a tap on the toggle only flips visibility;
        // when the list cannot expand, every row is shown.
        applyFeatureVisibility(container, isShowMore || !canExpand);

        if (shouldShowMore) {
            // The callback runs this method again with the state flipped; with unchanged features
            // needsRebuild usually returns false, so only visibility and the toggle are updated.
            addOrUpdateShowMoreButton(container, context, isShowMore,
                    () -> populateFeatureList(container, features, context, !isShowMore, true));
        } else {
            removeShowMoreButton(container);
        }
    }

    /**
     * A fixed 16dp square icon with 8dp space before the label; loading starts as soon as the view
     * is created.
     */
    public static LoadableImageView createFeatureIcon(Context context, String iconUrl) {
        LoadableImageView iconView = new LoadableImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(context, 16),
                dpToPx(context, 16));
        iconParams.rightMargin = dpToPx(context, 8);
        iconView.setLayoutParams(iconParams);
        iconView.load(iconUrl);
        return iconView;
    }

    /**
     * Shows the cycle text with at most one badge, chosen in this order: a discount with off text,
     * then the current-plan badge, then, for an annual cycle, a badge with currentPlanText. cycle
     * must be non-null, since createBilledCycleText calls equals on it.
     */
    public static RelativeLayout createCycleBadgeLayout(Context context, String cycle, boolean isCurrentPlan, String currentPlanText,
                                                       Discount discount) {
        RelativeLayout container = new RelativeLayout(context);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setClipChildren(false);
        container.setClipToPadding(false);

        TextView cycleText = createBilledCycleText(context, cycle);
        container.addView(cycleText);

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Negative margins push the badge up and past the right edge; clipping is off on this
        // layout so it still draws there.
        rightParams.topMargin = -dpToPx(context, 16);
        rightParams.rightMargin = -dpToPx(context, 12);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (discount != null && !TextUtils.isEmpty(discount.offStr)) {
            TextView discountBadge = createDiscountBadge(context, discount);
            // Passing rightParams to addView replaces the LinearLayout params the badge factories
            // set, so their margins have no effect here.
            container.addView(discountBadge, rightParams);
        } else if (isCurrentPlan) {
            TextView currentBadge = createCurrentPlanBadge(context);
            container.addView(currentBadge, rightParams);
        } else if (cycle.equals("ANNUALLY")) {
            TextView monthlyCycleText = createCycleBadge(context, currentPlanText);
            container.addView(monthlyCycleText, rightParams);
        }

        return container;
    }

    /**
     * With a discount price it shows that price and, if present, a struck-through original price
     * 8dp to its right. Otherwise it adds a bold price view and a smaller currency view with no
     * text, each with a fixed id so they can be found with findViewById. generateViewId gives the
     * row itself a unique id.
     */
    public static LinearLayout createPriceRow(Context context, Discount discount) {
        LinearLayout priceRow = new LinearLayout(context);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        priceRow.setId(View.generateViewId());

        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        priceParams.topMargin = dpToPx(context, 6);
        priceRow.setLayoutParams(priceParams);

        if (discount != null && !TextUtils.isEmpty(discount.priceStr)) {
            TextView priceText = new TextView(context);
            priceText.setText(discount.priceStr);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            priceText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            priceText.setTextColor(context.getColor(R.color.accio_on_primary));
            priceText.setId(R.id.subscription_price_text);
            priceRow.addView(priceText);

            String originalText = !TextUtils.isEmpty(discount.originPriceStr) ? discount.originPriceStr : null;
            if (!TextUtils.isEmpty(originalText)) {
                TextView originalPrice = new TextView(context);
                SpannableString spannableString = new SpannableString(originalText);
                spannableString.setSpan(new StrikethroughSpan(), 0, originalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                originalPrice.setText(spannableString);
                originalPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                originalPrice.setTextColor(context.getColor(R.color.accio_on_secondary));

                LinearLayout.LayoutParams originalParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                originalParams.leftMargin = dpToPx(context, 8);
                originalPrice.setLayoutParams(originalParams);
                priceRow.addView(originalPrice);
            }
        } else {
            TextView priceText = new TextView(context);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            priceText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            priceText.setTextColor(context.getColor(R.color.accio_on_primary));
            priceText.setId(R.id.subscription_price_text);
            priceRow.addView(priceText);

            TextView currencyText = new TextView(context);
            currencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            currencyText.setTextColor(context.getColor(R.color.accio_on_primary));
            currencyText.setId(R.id.subscription_currency_text);

            LinearLayout.LayoutParams currencyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            currencyParams.leftMargin = dpToPx(context, 4);
            currencyText.setLayoutParams(currencyParams);
            priceRow.addView(currencyText);
        }

        return priceRow;
    }

    /**
     * Only the exact value "MONTHLY" selects the monthly text; any other value, annual or unknown,
     * gets the annual text.
     */
    public static TextView createBilledCycleText(Context context, String cycle) {
        TextView cycleText = new TextView(context);
        if (cycle.equals("MONTHLY")) {
            cycleText.setText(context.getString(R.string.subscription_billed_monthly_cycle));
        } else {
            cycleText.setText(context.getString(R.string.subscription_billed_annually_cycle));
        }
        cycleText.setTextColor(context.getColor(R.color.accio_on_primary));
        cycleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return cycleText;
    }

    /**
     * The badge is hidden with GONE when its text is empty, so no empty green pill is shown.
     */
    public static TextView createCycleBadge(Context context, String monthlyPlanBilledCycleText) {
        TextView badge = new TextView(context);
        badge.setBackgroundResource(R.drawable.bg_subscription_badge_green_radius_16);
        badge.setTextColor(context.getColor(R.color.accio_inverse_on));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        badge.setPadding(dpToPx(context, 8), dpToPx(context, 2), dpToPx(context, 8), dpToPx(context, 2));
        badge.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(context, 16)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dpToPx(context, 12);
        badge.setLayoutParams(params);
        if (!TextUtils.isEmpty(monthlyPlanBilledCycleText)) {
            badge.setText(monthlyPlanBilledCycleText);
        } else {
            badge.setVisibility(View.GONE);
        }
        return badge;
    }


    /**
     * highlightLevel 1 gets the strong green style; every other value, including 0, gets the light
     * style.
     */
    public static TextView createDiscountBadge(Context context, Discount discount) {
        TextView badge = new TextView(context);
        if (discount.highlightLevel == 1) {
            badge.setBackgroundResource(R.drawable.bg_subscription_badge_green_radius_16);
            badge.setTextColor(context.getColor(R.color.accio_inverse_on));
        } else {
            badge.setBackgroundResource(R.drawable.bg_subscription_badge_light_green);
            badge.setTextColor(context.getColor(R.color.accio_on_accent));
        }
        badge.setText(discount.offStr);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        badge.setPadding(dpToPx(context, 8), dpToPx(context, 2), dpToPx(context, 8), dpToPx(context, 2));
        badge.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(context, 16)));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpToPx(context, 12);
        badge.setLayoutParams(params);
        return badge;
    }

    public static TextView createCurrentPlanBadge(Context context) {
        TextView currentBadge = new TextView(context);
        currentBadge.setText(R.string.subscription_cycle_current_plan);
        currentBadge.setBackgroundResource(R.drawable.bg_subscription_badge_current);
        currentBadge.setTextColor(context.getColor(R.color.accio_on_secondary));
        currentBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        currentBadge.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        currentBadge.setPadding(dpToPx(context, 8), dpToPx(context, 2), dpToPx(context, 8), dpToPx(context, 2));
        currentBadge.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(context, 16)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpToPx(context, 12);
        currentBadge.setLayoutParams(params);
        return currentBadge;
    }

    /**
     * Shows the discount description only for an annual plan with a non-empty description;
     * otherwise INVISIBLE still reserves the line's height. plan must be non-null here because its
     * cycle is read directly.
     */
    public static TextView createDescriptionText(Context context, Plan plan, Discount currentDiscount) {
        TextView desc = new TextView(context);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desc.setTextColor(context.getColor(R.color.accio_on_primary));
        desc.setId(R.id.subscription_description_text);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dpToPx(context, 4);
        desc.setLayoutParams(descParams);
        boolean isCurrentMonthlyPlan = "ANNUALLY".equals(plan.cycle);
        if (isCurrentMonthlyPlan && currentDiscount != null && !TextUtils.isEmpty(currentDiscount.desc)) {
            desc.setText(currentDiscount.desc);
            desc.setVisibility(View.VISIBLE);
        } else {
            desc.setVisibility(View.INVISIBLE);
        }
        return desc;
    }

    /**
     * A disabled card gets the disabled background and no click listener; the same flag goes on to
     * createPlanColumn, where it is used as the current-plan flag for the badge.
     */
    public static LinearLayout createPlanCard(Context context, Plan plan, boolean disabled,
                                              String currentPlanText, View.OnClickListener onClickListener) {
        LinearLayout cardContainer = new LinearLayout(context);
        cardContainer.setOrientation(LinearLayout.HORIZONTAL);
        cardContainer.setClipChildren(false);
        cardContainer.setClipToPadding(false);
        cardContainer.setPadding(
                dpToPx(context, MARGIN_MEDIUM_DP),
                dpToPx(context, MARGIN_MEDIUM_DP),
                dpToPx(context, MARGIN_MEDIUM_DP),
                dpToPx(context, MARGIN_MEDIUM_DP));

        if (disabled) {
            cardContainer.setBackgroundResource(R.drawable.bg_subscription_price_card_disabled);
            cardContainer.setClickable(false);
        } else {
            cardContainer.setBackgroundResource(R.drawable.bg_subscription_price_card_default);
            cardContainer.setOnClickListener(onClickListener);
        }

        LinearLayout column = createPlanColumn(context, plan, disabled, currentPlanText);
        cardContainer.addView(column);

        return cardContainer;
    }

    /**
     * Stacks the cycle and badge row, the price row and the description; weight 1 with width 0
     * makes the column fill the card's width inside its padding.
     */
    public static LinearLayout createPlanColumn(Context context, Plan plan, boolean disabled, String currentPlanText) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f));
        column.setClipChildren(false);
        column.setClipToPadding(false);

        String cycle = plan != null ? plan.cycle : null;
        Discount discount = plan != null ? plan.discount : null;

        // The disabled flag stands in as isCurrentPlan, so a disabled card shows the current-plan
        // badge unless a discount badge wins.
        RelativeLayout cycleBadgeLayout = createCycleBadgeLayout(context, cycle, disabled, currentPlanText, discount);
        column.addView(cycleBadgeLayout);

        LinearLayout priceRow = createPriceRow(context, discount);
        column.addView(priceRow);

        TextView desc = createDescriptionText(context, plan, discount);
        column.addView(desc);

        return column;
    }

    /**
     * Argument-free tap callback passed to the show-more toggle and re-bound by
     * updateShowMoreButton.
     */
    public interface OnClickCallback {
        void onClick();
    }
}
