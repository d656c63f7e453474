/*
 * Cancellation raised when the app space changes during VPS prepare.
 */
package com.galnetra.work.sdk.aichat.remote.command

import java.util.concurrent.CancellationException

internal class VpsSpaceLaunchChangedException : CancellationException("VPS prepare App space changed")
