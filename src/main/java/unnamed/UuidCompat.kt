/*
 * Declares UuidCompat, opted into Kotlin's experimental UUID API to extend its superclass.
 */
package unnamed

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
class UuidCompat : kotlin.uuid.b()
