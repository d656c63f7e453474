/*
 * Walks the ContextWrapper chain from this context to the first Activity, and returns null when
 * none is found.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        val base = ctx.baseContext
        // Stops on a wrapper whose base context is itself, which would otherwise loop forever.
        if (base === ctx) break
        ctx = base
    }
    return ctx as? Activity
}
