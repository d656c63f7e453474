package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import unnamed.AppSpaceState

/**
 * The names the home view model reads on the space state: the revision is the state's sequence;
 * "in an app space" means a switch to another App space is still running, and [appSpaceId] is the
 * space it moves to (null when no switch runs).
 */
internal val AppSpaceState.revision: Long get() = sequence
internal val AppSpaceState.isInAppSpace: Boolean get() = switchTarget != null
internal val AppSpaceState.appSpaceId: AppSpaceId? get() = switchTarget
