/*
 * Turns a product-detail review floor JSON object into a ReviewFloor with store and product review
 * sections. parse checks the skeleton flag first, then reads the data object and hands each
 * section to its own helper. Each helper yields null when its object is absent or its review list
 * is empty. parse drops the whole floor when both sections are null.
 */
package unnamed

import com.galnetra.android.product.detail.floor.FloorDataParser
import com.alibaba.fastjson.JSONObject

/**
 * 商品详情评论楼层数据解析器
 */
class ReviewFloorParser : FloorDataParser {

    override fun parse(floorObj: JSONObject): ReviewFloor? {
        // 骨架屏状态
        if (floorObj.getBooleanValue("hasSkeleton")) {
            // A skeleton floor is returned at once with key "review", before data is checked, so
            // it needs no data object.
            return ReviewFloor("review", true)
        }

        val data = floorObj.getJSONObject("data") ?: return null

        // A missing key falls back to "review", while title may stay null.
        val key = floorObj.getString("key") ?: "review"
        val title = floorObj.getString("title")
        val storeReviewsObj = data.getJSONObject("storeReviews")
        val productReviewsObj = data.getJSONObject("productReviews")

        val storeReviews = parseStoreReviews(storeReviewsObj)
        val productReviews = parseProductReviews(productReviewsObj)

        // 如果两种评论都没有，返回 null
        if (storeReviews == null && productReviews == null) {
            return null
        }

        return ReviewFloor(
            key = key,
            title = title,
            storeReviews = storeReviews,
            productReviews = productReviews
        )
    }

    private fun parseStoreReviews(storeReviewsObj: JSONObject?): StoreReviews? {
        if (storeReviewsObj == null) return null

        // Reviews are checked before anything else is read, so a section with no reviews is
        // discarded even if its star and count fields are present.
        val reviews = ReviewParser.parseReviews(storeReviewsObj.getJSONArray("reviewData"))
        // 评论列表为空时返回 null
        if (reviews.isNullOrEmpty()) return null

        val tabName = storeReviewsObj.getString("tabName")
        val averageStar = storeReviewsObj.getString("averageStar")
        // getIntValue yields 0 when totalCount is missing.
        val totalCount = storeReviewsObj.getIntValue("totalCount")
        val latitudeScores = mutableListOf<LatitudeScore>()

        val latitudeArray = storeReviewsObj.getJSONArray("latitudeScoreList")
        // Latitude scores are optional: an absent or empty array leaves an empty list on the
        // section, not a null one.
        if (!latitudeArray.isNullOrEmpty()) {
            for (i in 0 until latitudeArray.size) {
                val obj = latitudeArray.getJSONObject(i)
                latitudeScores.add(
                    LatitudeScore(
                        latitudeName = obj.getString("latitudeName"),
                        latitudeAverageScore = obj.getString("latitudeAverageScore")
                    )
                )
            }
        }

        return StoreReviews().also {
            it.tabName = tabName
            it.averageStar = averageStar
            it.latitudeScores = latitudeScores
            it.totalCount = totalCount
            it.reviews = reviews
        }
    }

    private fun parseProductReviews(productReviewsObj: JSONObject?): ProductReviews? {
        if (productReviewsObj == null) return null

        val reviews = ReviewParser.parseReviews(productReviewsObj.getJSONArray("reviewData"))
        // 评论列表为空时返回 null
        if (reviews.isNullOrEmpty()) return null

        val tabName = productReviewsObj.getString("tabName")
        val averageStar = productReviewsObj.getString("averageStar")
        val totalCount = productReviewsObj.getIntValue("totalCount")

        return ProductReviews().also {
            it.tabName = tabName
            it.averageStar = averageStar
            it.totalCount = totalCount
            it.reviews = reviews
        }
    }
}
