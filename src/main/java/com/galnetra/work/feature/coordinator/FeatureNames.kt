package com.galnetra.work.feature.coordinator

/** Names of the feature lists the work feature coordinator keeps. */
object FeatureNames {
    const val DEVICES = "devices"
    const val MODELS = "models"
    const val BUNDLES = "bundles"
    const val CONVERSATIONS = "conversations"
}
