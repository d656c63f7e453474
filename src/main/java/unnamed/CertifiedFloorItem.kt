/*
 * Pairs a floor key with a title and its list of certifications.
 */
package unnamed

class CertifiedFloorItem(
    floorKey: String,
    val title: String,
    val certifications: List<CertificationItem>
) : FloorKeyItem(floorKey)
