/*
 * Turns a floor JSON object into a CertifiedFloorItem of titled certification entries, each with
 * its image URLs. It returns null when "data" or "certificationList" is absent, or when no entry
 * survives filtering.
 */
package unnamed

import com.galnetra.android.product.detail.floor.FloorDataParser
import com.alibaba.fastjson.JSONObject

class CertificationFloorParser : FloorDataParser {
    override fun parse(floorObj: JSONObject): CertifiedFloorItem? {
        val data = floorObj.getJSONObject("data") ?: return null
        val key = floorObj.getString("key") ?: "certification"
        val title = floorObj.getString("title") ?: ""

        val certList = mutableListOf<CertificationItem>()
        val listArray = data.getJSONArray("certificationList") ?: return null

        for (i in 0 until listArray.size) {
            val item = listArray.getJSONObject(i) ?: continue
            // Null entries and entries without a title are skipped, so one bad entry does not drop
            // the whole floor.
            val certTitle = item.getString("title") ?: continue
            val images = mutableListOf<String>()
            item.getJSONArray("images")?.let { imgArray ->
                for (j in 0 until imgArray.size) {
                    val url = imgArray.getString(j)
                    // Null or empty URLs are dropped, so an entry may be kept with an empty image
                    // list.
                    if (!url.isNullOrEmpty()) images.add(url)
                }
            }
            certList.add(CertificationItem(certTitle, images))
        }

        if (certList.isEmpty()) return null
        return CertifiedFloorItem(key, title, certList)
    }
}
