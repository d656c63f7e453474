/*
 * Holds a subscription feature's name, key, level, current and next-plan status, and optional
 * feature items.
 */
package android.alibaba.member.subscription.ui.model

import unnamed.FeatureItem

data class SubscriptionFeatureModel(
    val name: String,
    val key: String,
    val currentStatus: Boolean,
    val nextPlanStatus: Boolean,
    val level: Int,
    val feature: FeatureItem?,
    var currentFeature: FeatureItem? = null
)
