package com.galnetra.work.sdk.aichat.remote.model

/**
 * Where a remote-control link runs: the paired PC, the cloud sandbox (VPS), or one of the
 * composer's plain chat modes that use no device link.
 */
enum class RcLinkType {
    PC,
    VPS,
    GENERAL,
    PLUGIN,
    SKILL,
    LOCAL_ONLY,
}
