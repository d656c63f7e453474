/*
 * Three states for drawing the device list, with no behaviour of their own.
 */
package com.galnetra.work.home.dialog

enum class WorkEnvironmentDeviceRenderState {
    None,
    Devices,
    SearchingEmpty,
}
