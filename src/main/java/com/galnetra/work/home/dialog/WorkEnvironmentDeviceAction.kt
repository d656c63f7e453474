/*
 * Device row actions, each flagging whether a click also closes the environment sheet; only Radio
 * does.
 */
package com.galnetra.work.home.dialog

enum class WorkEnvironmentDeviceAction(
    val dismissEnvironmentSheetAfterClick: Boolean,
) {
    Radio(dismissEnvironmentSheetAfterClick = true),
    Connect(dismissEnvironmentSheetAfterClick = false),
    DisabledRadio(dismissEnvironmentSheetAfterClick = false),
}
