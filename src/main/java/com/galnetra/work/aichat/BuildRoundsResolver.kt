/*
 * Returns a lambda that calls resolveWorkingDir each time it is invoked, rather than once.
 */
package com.galnetra.work.aichat

internal fun AIChatViewModel.buildRoundsWorkspaceResolver(): () -> String? {
    return { resolveWorkingDir() }
}
