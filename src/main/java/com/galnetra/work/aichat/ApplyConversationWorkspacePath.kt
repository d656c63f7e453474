/*
 * Attaches an optional workspace-root binding to the artifact repository, then, on request,
 * rebuilds the rounds from the cached messages and shows them.
 */
package com.galnetra.work.aichat

import com.galnetra.work.aichat.components.markdown.items.image.ConversationRootTracker

internal suspend fun AIChatViewModel.applyConversationWorkspacePath(
    rootBinding: ConversationRootTracker.Binding?,
    shouldRebuildVpsMessages: Boolean
) {
    rootBinding?.let { binding ->
        artifactRepository.completeWorkspaceRootBinding(binding)
    }
    // The rebuild reads cachedMessages as they stand now, so the rounds pick up any binding
    // completed above.
    if (shouldRebuildVpsMessages) {
        val refreshedRounds = buildRoundsFromMessages(cachedMessages, false)
        showRounds(refreshedRounds)
    }
}
