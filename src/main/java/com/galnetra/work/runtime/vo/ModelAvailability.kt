/*
 * Three availability states for a model: usable, needs an upgrade, or hidden.
 */
package com.galnetra.work.runtime.vo

enum class ModelAvailability {
    AVAILABLE,
    REQUIRES_UPGRADE,
    HIDDEN,
}
