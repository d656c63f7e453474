package unnamed

import android.content.Context
import com.galnetra.android.app.R

/**
 * The receiver page a widget web view loads (res/raw/widget_receiver.html): it shows the widget
 * HTML that [HybridMessenger] sends and reports back over accio-widget:// URLs (WidgetBridge).
 */
object WidgetPageTemplate {

    /** The page in the given theme; empty when the page can't be read. */
    fun render(context: Context, isDark: Boolean): String =
        try {
            context.resources.openRawResource(R.raw.widget_receiver).bufferedReader(Charsets.UTF_8).use { it.readText() }
                .replace("{{THEME}}", if (isDark) "dark" else "light")
        } catch (e: Exception) {
            ""
        }
}
