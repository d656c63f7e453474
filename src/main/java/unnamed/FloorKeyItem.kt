/*
 * Base for chat items that carry a string floor key, set once when the item is built.
 */
package unnamed

abstract class FloorKeyItem(
    val floorKey: String,
) : ChatItem2()
