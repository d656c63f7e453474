package unnamed

import com.galnetra.work.couponscan.CouponConfigParser
import com.alibaba.intl.android.mtop.MtopRequestWrapper
import com.alibaba.intl.android.mtop.MtopResponseWrapper
import com.alibaba.intl.android.network.http2.observable.BaseApiWorker

/**
 * Fetches the coupon scan-source config (the page config carrying the srcSchemaMap component) over
 * mtop. The tree names no API for it: [API_NAME] is this build's own. Any failure gives null.
 */
class CouponRepository : BaseApiWorker() {

    fun fetch(): CouponSrcConfig? = runCatching {
        val response = executeMtopRequest(MtopRequestWrapper.build(API_NAME, "1.0", "GET"), MtopResponseWrapper::class.java)
        if (response == null || !response.isApiSuccess) null
        else CouponConfigParser.parseConfig(response.getDataAsJsonStringByDataKey("data"))
    }.getOrNull()

    companion object {
        const val API_NAME = "mtop.alibaba.accio.couponscan.config"
    }
}
