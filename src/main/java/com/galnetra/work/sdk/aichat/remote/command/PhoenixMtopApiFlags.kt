/*
 * Exposes one boolean switch for selecting the new API; DefaultFlags enables it.
 */
package com.galnetra.work.sdk.aichat.remote.command

interface PhoenixMtopApiFlags {
    val useNewApi: Boolean

    object DefaultFlags : PhoenixMtopApiFlags {
        override val useNewApi: Boolean = true;
    }
}
