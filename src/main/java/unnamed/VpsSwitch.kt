package unnamed

/** Whether the cloud (VPS) runtime is offered in this build; it is. */
object VpsSwitch {
    fun isEnabled(): Boolean = true
}
