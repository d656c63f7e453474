/*
 * Turns a floor JSON object into a picture FloorSection. It uses a fallback key and title when
 * those fields are missing.
 */
package unnamed

import com.galnetra.android.product.detail.floor.FloorDataParser
import com.alibaba.fastjson.JSONObject

class PictureFloorParser : FloorDataParser {
    override fun parse(floorObj: JSONObject): FloorSection? {
        // A floor without a data object gives no section. Every other floor gives one, even with
        // no images.
        val data = floorObj.getJSONObject("data") ?: return null
        val key = floorObj.getString("key") ?: "picture"
        val title = floorObj.getString("title") ?: "More pictures"
        val images = mutableListOf<String>()
        if (data.getJSONArray("pictureList") != null) {
            val array = data.getJSONArray("pictureList")
            for (i in 0 until array.size) {
                val url = array.getString(i)
                if (!url.isNullOrEmpty()) {
                    images.add(url)
                }
            }
        }
        val tabs = mutableListOf<PictureTab>()
        // Tabs appear only with at least one image. Only the first tab carries the real count; for
        // example, three images give tab counts 3, 5 and 2.
        if (images.isNotEmpty()) {
            tabs.add(PictureTab("Product details", images.size, true))
            tabs.add(PictureTab("Supplier", 5, false))
            tabs.add(PictureTab("Customization", 2, false))
        }
        return FloorSection(key, title, images, tabs)
    }
}
