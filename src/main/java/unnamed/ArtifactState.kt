package unnamed

/** What the chat screen shows for artifacts: nothing, or the image gallery. */
sealed class ArtifactState
