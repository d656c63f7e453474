/*
 * Shows a bottom sheet with up to three sections built from MatchesParams: requirement match
 * results, supplier features and more features. The constructor merges the matched and unmet
 * requirements into one list, and init then builds every view in one pass. The first non-empty
 * source, checked in that order, takes the main grid and sets the title. Each later non-empty
 * source gets its own labelled section, and empty ones are hidden. When exactly one source has
 * items, the root's bottom padding is raised.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.matches

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

import unnamed.FeatureListAdapter
import unnamed.MatchInfo
import unnamed.MatchesAdapter
import unnamed.MatchesParams

internal class MatchesDialog(
    context: Context,
    private val matchesParams: MatchesParams,
    private val isProductSearch: Boolean
) : BottomSheetDialog(context, R.style.WorkBottomSheet) {
    /**
     * Matched entries go first and unmet ones after them. A null list adds nothing, so if both are
     * null the list is empty and the requirements grid is never used.
     */
    private val matchesInfoList: List<MatchInfo> = mutableListOf<MatchInfo>().apply {
        matchesParams.matchedRequirements?.forEach {
            add(MatchInfo(it, true))
        }
        matchesParams.notMatchedRequirements?.forEach {
            add(MatchInfo(it, false))
        }
    }

    init {
        initView()
    }

    private fun initView() {
        // Counts only the matched entries for the title suffix; 3 matched and 2 unmet gives "3/5".
        val matchedCount = matchesInfoList.count { it.isMatched }
        setContentView(R.layout.layout_dialog_product_matches)
        findViewById<View>(R.id.iv_matches_close)!!.setOnClickListener {
            dismiss()
        }
        val llDialogRoot = findViewById<View>(R.id.ll_dialog_root)
        val tvMatchesTitle = findViewById<TextView>(R.id.tv_matches_title)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val isMatchListEmpty = matchesInfoList.isEmpty()
        val isSupplierFeaturesListEmpty = matchesParams.supplierFeatures.isEmpty()
        val isMoreFeaturesListEmpty = matchesParams.moreFeatures.isEmpty()
        // True only when exactly one of the three sources has items. For example, only supplier
        // features gives a count of 1, and the padding step at the end runs.
        val needAdjustPadding =
            listOf(!isMatchListEmpty, !isSupplierFeaturesListEmpty, !isMoreFeaturesListEmpty)
                .count { it == true } == 1
        if (!isMatchListEmpty) {
            // Appends the ratio to the title text already set in the layout, not to a string
            // resource.
            tvMatchesTitle!!.text =
                "${tvMatchesTitle.text} $matchedCount/${matchesInfoList.size}"
            recyclerView!!.layoutManager = GridLayoutManager(context, 2)
            recyclerView.adapter = MatchesAdapter(matchesInfoList, isProductSearch)
        } else {
            // Hidden for now; a feature list below shows it again if it takes over this grid.
            recyclerView!!.visibility = View.GONE
            // The title follows the same priority the grids use below. If all three sources are
            // empty, the layout's default title stays and no grid is shown.
            when {
                !isSupplierFeaturesListEmpty -> {
                    tvMatchesTitle!!.setText(R.string.work_ai_search_supplier_features)
                }

                !isMoreFeaturesListEmpty -> {
                    tvMatchesTitle!!.setText(R.string.work_ai_search_more_features)
                }
            }
        }
        val llSupplierFeatures = findViewById<LinearLayout>(R.id.ll_supplier_features)
        // Supplier features get their own section only when requirements already fill the main
        // grid. Otherwise they move into the main grid and their section stays hidden.
        if (!isSupplierFeaturesListEmpty) {
            if (!isMatchListEmpty) {
                llSupplierFeatures!!.visibility = View.VISIBLE
                val recyclerViewSupplierFeatures =
                    findViewById<RecyclerView>(R.id.recycler_view_supplier_features)
                recyclerViewSupplierFeatures!!.layoutManager = GridLayoutManager(context, 2)
                recyclerViewSupplierFeatures.adapter =
                    FeatureListAdapter(matchesParams.supplierFeatures, true)
            } else {
                llSupplierFeatures!!.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                recyclerView.layoutManager = GridLayoutManager(context, 2)
                recyclerView.adapter =
                    FeatureListAdapter(matchesParams.supplierFeatures, true)
            }
        } else {
            llSupplierFeatures!!.visibility = View.GONE
        }
        val llMoreFeatures = findViewById<LinearLayout>(R.id.ll_more_features)
        if (!isMoreFeaturesListEmpty) {
            // More features use the main grid only when both earlier sources are empty, which
            // matches the title chosen above.
            if (isMatchListEmpty && isSupplierFeaturesListEmpty) {
                llMoreFeatures!!.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                recyclerView.layoutManager = GridLayoutManager(context, 2)
                recyclerView.adapter =
                    FeatureListAdapter(matchesParams.moreFeatures, true)
            } else {
                llMoreFeatures!!.visibility = View.VISIBLE
                val recyclerViewMoreFeatures =
                    findViewById<RecyclerView>(R.id.recycler_view_more_features)
                recyclerViewMoreFeatures!!.layoutManager = GridLayoutManager(context, 2)
                recyclerViewMoreFeatures.adapter =
                    FeatureListAdapter(matchesParams.moreFeatures, true)
            }
        } else {
            llMoreFeatures!!.visibility = View.GONE
        }
        // Applied last so it sees the final layout; the 69dp bottom padding replaces the layout's
        // own bottom padding.
        if (needAdjustPadding) {
            llDialogRoot?.setPadding(
                llDialogRoot.paddingLeft, llDialogRoot.paddingTop,
                llDialogRoot.paddingRight, ScreenUtils.dp2px(69f)
            )
        }
    }
}
