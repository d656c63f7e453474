/*
 * Picks the gateway API name and version for each remote session or command operation, switching
 * between a new and a legacy form by one boolean. Each public function hands its fixed names to
 * specOf, which builds a single Spec from whichever pair the flag selects. Legacy names carry a
 * ".us" suffix, and no caller passes legacyVersion, so every legacy spec uses version "1.0".
 */
package com.galnetra.work.sdk.aichat.remote.command

internal object MtopApiSpecs {
    /**
     * Name and version that identify one gateway call.
     */
    data class Spec(
        val apiName: String,
        val apiVersion: String,
    )

    /**
     * Session prepare is the only operation whose new version is "2.0" rather than "1.0", so
     * switching the flag changes its version as well as its name.
     */
    fun prepareSessionSpec(useNewApi: Boolean): Spec {
        return specOf(
            useNewApi = useNewApi,
            newName = "mtop.alibaba.phoenix.gateway.vps.session.prepare",
            newVersion = "2.0",
            legacyName = "mtop.alibaba.phoenix.gateway.vps.session.prepare.us",
        )
    }

    fun sessionStatusSpec(useNewApi: Boolean): Spec {
        return specOf(
            useNewApi = useNewApi,
            newName = "mtop.alibaba.phoenix.gateway.vps.session.status",
            newVersion = "1.0",
            legacyName = "mtop.alibaba.phoenix.gateway.vps.session.status.us",
        )
    }

    fun commandSpec(useNewApi: Boolean): Spec {
        return specOf(
            useNewApi = useNewApi,
            newName = "mtop.alibaba.phoenix.gateway.rc.command",
            newVersion = "1.0",
            legacyName = "mtop.alibaba.phoenix.gateway.rc.command.us",
        )
    }

    fun keepAliveSpec(useNewApi: Boolean): Spec {
        return specOf(
            useNewApi = useNewApi,
            newName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive",
            newVersion = "1.0",
            legacyName = "mtop.alibaba.phoenix.gateway.vps.session.keepalive.us",
        )
    }

    fun uploadSignatureSpec(useNewApi: Boolean): Spec {
        return specOf(
            useNewApi = useNewApi,
            newName = "mtop.alibaba.phoenix.gateway.vps.upload.signature",
            newVersion = "1.0",
            legacyName = "mtop.alibaba.phoenix.gateway.vps.upload.signature.us",
        )
    }


    fun destroySessionSpec(useNewApi: Boolean): Spec {
        return specOf(
            useNewApi = useNewApi,
            newName = "mtop.alibaba.phoenix.gateway.vps.session.destroy",
            newVersion = "1.0",
            legacyName = "mtop.alibaba.phoenix.gateway.vps.session.destroy.us",
        )
    }

    /**
     * The new version must be given by each caller, while the legacy version falls back to "1.0".
     * For example, commandSpec(false) yields the name ending in "rc.command.us" with version
     * "1.0".
     */
    private fun specOf(
        useNewApi: Boolean,
        newName: String,
        newVersion: String,
        legacyName: String,
        legacyVersion: String = "1.0",
    ): Spec {
        return if (useNewApi) {
            Spec(apiName = newName, apiVersion = newVersion)
        } else {
            Spec(apiName = legacyName, apiVersion = legacyVersion)
        }
    }
}
