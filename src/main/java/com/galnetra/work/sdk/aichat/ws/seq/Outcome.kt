/*
 * Pairs a success flag with a truncation flag; DEFAULT is unsuccessful and untruncated.
 */
package com.galnetra.work.sdk.aichat.ws.seq

class Outcome(val success: Boolean, val truncated: Boolean = false) {

    companion object {
        val DEFAULT: Outcome = Outcome(false, false)
    }
}
