/*
 * Turns the matcher's matches check into a function value that takes plugin items and strings and
 * returns its Boolean unchanged.
 */
package com.galnetra.work.aichat

import unnamed.ComposePluginItem
import unnamed.AlibabaPluginMatcher as PluginReferenceChecker

private class AlibabaAuthReferenceFunction(
    private val receiver: PluginReferenceChecker,
) : (List<ComposePluginItem>, List<String>) -> Boolean {
    override fun invoke(p1: List<ComposePluginItem>, p2: List<String>): Boolean =
        receiver.matches(p1, p2)
}
