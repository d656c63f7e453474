/*
 * Feeds fastjson objects to the picture and certification floor parsers and checks what survives.
 * Empty picture URLs and untitled certifications are filtered out. The picture floor offers tabs
 * only when pictures remain, and the certification parser returns null when nothing is left.
 */
package unnamed

import com.alibaba.fastjson.JSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The picture and certification floors the product-detail modals (J082) show. */
class ProductFloorParsersTest {

    @Test
    fun pictureFloorKeepsRealUrlsAndOnlyThenOffersTabs() {
        val floor = PictureFloorParser().parse(JSON.parseObject(
            """{"key":"pics","data":{"pictureList":["https://img/1.jpg","","https://img/2.jpg"]}}""")) as FloorSection
        assertEquals(listOf("https://img/1.jpg", "https://img/2.jpg"), floor.pictureList)
        assertEquals("More pictures", floor.title)
        // Two of the three entries remain, so the selected tab counts 2; the empty string does not
        // count.
        assertEquals(2, floor.tabs.first { it.isSelected }.count)
        val empty = PictureFloorParser().parse(JSON.parseObject("""{"data":{"pictureList":[]}}""")) as FloorSection
        assertEquals(0, empty.tabs.size)
    }

    @Test
    fun pictureFloorWithNullListHasNoPicturesOrTabs() {
        // A JSON null list is treated like an empty one, giving no pictures and no tabs.
        val floor = PictureFloorParser().parse(JSON.parseObject("""{"data":{"pictureList":null}}""")) as FloorSection
        assertEquals(0, floor.pictureList.size)
        assertEquals(0, floor.tabs.size)
    }

    @Test
    fun certificationFloorDropsUntitledEntriesAndIsGoneWhenNoneRemain() {
        val floor = CertificationFloorParser().parse(JSON.parseObject(
            """{"data":{"certificationList":[{"title":"CE","images":["u1",null]},{"images":["u2"]}]}}"""))!!
        assertEquals(listOf("CE"), floor.certifications.map { it.certificateName })
        // The floor key is certification even though the input has no key field.
        assertEquals("certification", floor.floorKey)
        // An entry with no title and no images leaves nothing, so the whole floor is null.
        assertNull(CertificationFloorParser().parse(JSON.parseObject("""{"data":{"certificationList":[{"images":[]}]}}""")))
    }
}
