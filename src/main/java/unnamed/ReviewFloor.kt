package unnamed

import com.alibaba.fastjson.JSONArray

/**
 * The review floor of the product detail page: the product's and the store's reviews, either of
 * which may be absent. A floor still loading carries only its key and [isLoading].
 */
class ReviewFloor(
    key: String,
    val isLoading: Boolean = false,
    val title: String? = null,
    val storeReviews: StoreReviews? = null,
    val productReviews: ProductReviews? = null,
) : FloorKeyItem(key)

/** One review card: its star rating, date, author and author's country (with flag) and text. */
class ReviewCardModel {
    var rating: String? = null
    var date: String? = null
    var username: String? = null
    var country: String? = null
    var countryFlagUrl: String? = null
    var content: String? = null
}

/** The product's reviews section: tab label, average star, total count and the first page of reviews. */
class ProductReviews {
    var tabName: String? = null
    var averageStar: String? = null
    var totalCount: Int = 0
    var reviews: List<ReviewCardModel> = emptyList()

    /** The rating header shows the average star. */
    val rating: String? get() = averageStar
}

/** The store's reviews section: like the product's, plus the per-aspect (latitude) scores. */
class StoreReviews {
    var tabName: String? = null
    var averageStar: String? = null
    var latitudeScores: List<LatitudeScore> = emptyList()
    var totalCount: Int = 0
    var reviews: List<ReviewCardModel> = emptyList()

    /** The store rating header shows the average star as its summary and the aspect scores as its rating rows. */
    val summary: String? get() = averageStar
    val rating: List<LatitudeScore> get() = latitudeScores
}

object ReviewParser {
    /**
     * Reads review cards field by field from a "reviewData" array. Entries that are not objects
     * are skipped; a null array gives null.
     */
    fun parseReviews(array: JSONArray?): List<ReviewCardModel>? {
        if (array == null) return null
        return (0 until array.size).mapNotNull { index ->
            array.getJSONObject(index)?.toJavaObject(ReviewCardModel::class.java)
        }
    }
}
