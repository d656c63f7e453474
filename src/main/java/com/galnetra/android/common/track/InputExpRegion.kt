package com.galnetra.android.common.track

/**
 * Where an input event happened, tracked by its name. The tree names no region yet, so none is
 * declared here.
 */
enum class InputExpRegion
