/*
 * Lists the four readiness phases of a link: idle, connecting, ready and lost.
 */
package com.galnetra.work.link

enum class LinkReadinessPhase {
    IDLE,
    CONNECTING,
    READY,
    LOST
}
