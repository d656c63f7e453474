/*
 * Two environment kinds a feature cache can be scoped to. Constructors trim and reject blank
 * identifiers, so keys get non-blank device, space and team values.
 */
package com.galnetra.work.feature

sealed interface FeatureEnvironment {
    class PcEnvironment(
        pcDeviceId: String,
        spaceKey: String = "personal",
        val epoch: Long = 0,
    ) : FeatureEnvironment {
        /**
         * The stored value is the trimmed text, so " d1 " becomes "d1".
         */
        val pcDeviceId: String = pcDeviceId.requireNotBlank("pcDeviceId")
        val spaceKey: String = spaceKey.requireNotBlank("spaceKey")
    }

    class VpsEnvironment(
        teamId: String,
        val epoch: Long = 0,
        val storageKey: String? = null,
    ) : FeatureEnvironment {
        val teamId: String = teamId.requireNotBlank("teamId")
    }
}
