package unnamed

import com.alibaba.fastjson.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Inquiry data kept in memory under fresh ids while the app runs, for the inquiry page to read back.
 */
object InquiryStore {
    private val inquiries = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun createInquiryId(): String = UUID.randomUUID().toString().replace("-", "")

    @JvmStatic
    fun putInquiry(inquiryId: String, data: JSONObject) {
        inquiries[inquiryId] = data
    }

    @JvmStatic
    fun getInquiry(inquiryId: String): JSONObject? = inquiries[inquiryId]
}
