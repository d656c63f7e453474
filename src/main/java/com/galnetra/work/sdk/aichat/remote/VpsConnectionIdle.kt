package com.galnetra.work.sdk.aichat.remote

/**
 * Only a null reference counts as idle; a finished job still held counts as busy.
 */
fun RemoteControlManager.vpsConnectionIdle(): Boolean = activeRecoveryJob == null
