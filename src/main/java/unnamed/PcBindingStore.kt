package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The PC binding of this install: which account bound which device, and whether it still holds. */
object PcBindingStore {
    data class Device(val stableKey: String? = null)

    data class Binding(
        val device: Device = Device(),
        val ownerId: String? = null,
        val isBound: Boolean = false,
        val isExpired: Boolean = false,
        val isSuspended: Boolean = false,
    )

    private val mutableState = MutableStateFlow(Binding())

    /** Unbound until a binding is recorded. */
    val state: StateFlow<Binding> = mutableState.asStateFlow()

    fun update(binding: Binding) {
        mutableState.value = binding
    }
}
