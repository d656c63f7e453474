/*
 * Two possible effects on pairing when a session is kicked.
 */
package com.galnetra.work.runtime

enum class SessionKickedEffect {
    CANCEL_PAIRING,
    RESET_PAIRING_TO_IDLE,
}
