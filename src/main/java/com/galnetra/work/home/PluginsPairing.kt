package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime

/**
 * Pairs the plugin state with the plugin id list for [PluginsCollector].
 */
internal fun combinePlugins(
    markdown: AccioWorkRuntime.DetailState?,
    computer: List<String>,
) = markdown to computer
