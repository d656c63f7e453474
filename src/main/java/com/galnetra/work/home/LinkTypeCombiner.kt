package com.galnetra.work.home

import com.galnetra.work.runtime.CachedPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import unnamed.LinkReadinessState

/**
 * Triple of (link type, flag, readiness state). The device and environment state are only
 * combined in so that changes to them emit again.
 */
internal fun combineLinkType(
    linkType: RcLinkType,
    device: RcPcDevice?,
    environmentState: CachedPcDevice?,
    switchingToCloud: Boolean,
    linkReadinessState: LinkReadinessState,
) = Triple(linkType, switchingToCloud, linkReadinessState)
