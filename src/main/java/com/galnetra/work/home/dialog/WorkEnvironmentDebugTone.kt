/*
 * Four tone values, with no behaviour of their own.
 */
package com.galnetra.work.home.dialog

enum class WorkEnvironmentDebugTone {
    SUCCESS,
    WARNING,
    ERROR,
    MUTED,
}
