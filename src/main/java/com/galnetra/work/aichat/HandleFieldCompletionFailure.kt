/*
 * Hands field-completion failures from the frame dispatcher straight to onFieldCompletionFailed.
 */
package com.galnetra.work.aichat

import unnamed.WsFrameDispatcher

internal fun AIChatViewModel.handleFieldCompletionFailure(failure: WsFrameDispatcher.FieldCompletionFailure) {
        onFieldCompletionFailed(failure)
    }
