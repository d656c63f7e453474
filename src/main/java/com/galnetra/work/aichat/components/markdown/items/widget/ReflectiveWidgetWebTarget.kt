/*
 * Drives a web view that is not a platform WebView by calling its settings and script methods
 * through reflection, looking each one up by name at call time. Any lookup or invocation failure
 * is swallowed. A failed script call still reports null, posted to the view's queue, and visual
 * state requests are always refused.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.view.View
import android.webkit.ValueCallback

class ReflectiveWidgetWebTarget(
    override val view: View,
) : WidgetWebTarget {
    override fun configureForWidget(zoomEnabled: Boolean) {
        super.configureForWidget(zoomEnabled)
    }

    override fun configureZoom(enabled: Boolean) {
        runCatching {
            // If getSettings returns null, all zoom settings are skipped.
            val settings = view.javaClass.getMethod("getSettings").invoke(view) ?: return@runCatching
            settings.javaClass.getMethod(
                "setSupportZoom",
                java.lang.Boolean.TYPE,
            ).invoke(settings, enabled)
            settings.javaClass.getMethod(
                "setBuiltInZoomControls",
                java.lang.Boolean.TYPE,
            ).invoke(settings, enabled)
            // On-screen zoom buttons stay hidden even when zoom is enabled.
            settings.javaClass.getMethod(
                "setDisplayZoomControls",
                java.lang.Boolean.TYPE,
            ).invoke(settings, false)
        }
    }

    override fun evaluateJavascript(
        script: String,
        onResult: (String?) -> Unit,
    ) {
        runCatching {
            view.javaClass.getMethod(
                "evaluateJavascript",
                String::class.java,
                ValueCallback::class.java,
            ).invoke(
                view,
                script,
                ValueCallback<String?> { result ->
                    onResult(result)
                },
            )
        }.onFailure {
            view.post { onResult(null) }
        }
    }

    override fun requestVisualState(onComplete: () -> Unit): Boolean = false
}
