/*
 * Prepares a file preview through the session gateway and passes its Result back unchanged.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import unnamed.FilePreviewInput

internal suspend fun AIChatViewModel.artifactPreview(
    input: FilePreviewInput
): Result<PreparedPreview> =
    sessionGateway.preparePreview(input)
