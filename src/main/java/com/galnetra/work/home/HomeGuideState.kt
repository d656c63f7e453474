/*
 * These are the four guide entry states; only UpgradeGuide and Credits carry data.
 */
package com.galnetra.work.home

// 首页引导入口的展示状态。
sealed class HomeGuideState {
    object Hidden : HomeGuideState()
    object Unavailable : HomeGuideState()
    data class UpgradeGuide(val text: String) : HomeGuideState()
    data class Credits(val remainingCredits: Int) : HomeGuideState()
}
