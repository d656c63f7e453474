/*
 * Three possible readiness outcomes: ready, prepare and connect, or prepare session.
 */
package com.galnetra.work.link

enum class VpsReadinessDecision {
    READY,

    PREPARE_AND_CONNECT,

    PREPARE_SESSION,
}
