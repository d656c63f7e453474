/*
 * ViewModel that keeps the current floor context and floor list. Its getters never return null and
 * fall back to a new FloorContext or an empty list until a setter runs.
 */
package unnamed

import androidx.lifecycle.ViewModel

class FloorViewModel : ViewModel() {
    private var currentFloorContext: FloorContext? = null
    fun getFloorContext(): FloorContext {
        // While unset, each call builds a new FloorContext that is not stored.
        return currentFloorContext ?: FloorContext()
    }
    fun setFloorContext(floorContext: FloorContext) {
        currentFloorContext = floorContext
    }

    private var currentFloorModels: List<FloorKeyItem>? = null
    fun getFloorModels(): List<FloorKeyItem> {
        return currentFloorModels ?: emptyList()
    }
    fun setFloorModels(floorModels: List<FloorKeyItem>) {
        currentFloorModels = floorModels
    }
}
