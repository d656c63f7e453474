package unnamed

/** Pauses the work runtime's guards while its links are torn down, and resumes them afterwards. */
object RuntimeGuards {
    @Volatile
    var isPaused: Boolean = false
        private set

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }
}
