package unnamed

import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase
import com.alibaba.fastjson.JSONObject

/**
 * Sends typed messages into a widget page. The page's receiver ([WidgetPageTemplate]) takes one
 * JSON object: its "type" plus the fields the builder puts.
 */
object HybridMessenger {

    /** The script that hands the message to the page's receiver; a page without one ignores it. */
    fun buildScript(type: String, build: JSONObject.() -> Unit = {}): String {
        val message = JSONObject().apply {
            build()
            put("type", type)
        }
        // U+2028/U+2029 are valid in JSON strings but end a line in older JS engines.
        val json = message.toJSONString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        return "window.__accioWidget&&window.__accioWidget.receive($json);"
    }

    fun postMessage(webView: IHybridWebViewBase, type: String, build: JSONObject.() -> Unit = {}) {
        webView.evaluateJavascript(buildScript(type, build), null)
    }
}
