package com.galnetra.work.sdk.aichat.remote.model

/**
 * Where a remote-control link runs: the paired PC or the cloud sandbox (VPS).
 */
enum class RcLinkType {
    PC,
    VPS,
}
