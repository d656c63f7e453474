package unnamed

object Dimens {

    /**
     * Compile-time constant inlined at use sites; callers need recompiling when it changes.
     */
    const val defaultSize: Int = 160
}
