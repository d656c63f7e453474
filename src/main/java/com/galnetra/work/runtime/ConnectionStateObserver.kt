/*
 * Collects the manager's connection states into a ConnectionStateCollector for one link,
 * suspending while collection continues.
 */
package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

internal suspend fun observeConnectionState(
  manager: RemoteControlManager,
  link: RcLinkType,
): Unit = manager.getConnectionState().collect(ConnectionStateCollector(link))
