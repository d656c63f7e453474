/*
 * Displays the given message as a toast using the application context.
 */
package com.galnetra.work.sdk.aichat.remote

import android.app.Application
import unnamed.AccioDPLToast

/** 无网络时弹出提示 Toast。 */
private suspend fun showNoNetworkToast(
    appContext: Application,
    message: String,
) {
    AccioDPLToast.showText(appContext, message)
}
