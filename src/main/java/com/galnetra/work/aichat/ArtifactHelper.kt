package com.galnetra.work.aichat

/** Shared helper for the chat screen's artifacts, one per process. */
class ArtifactHelper private constructor() {
    companion object {
        private val INSTANCE = ArtifactHelper()

        fun getInstance(): ArtifactHelper = INSTANCE
    }
}
