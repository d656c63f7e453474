/*
 * Keeps the parts attached to a host and container and forwards action, lifecycle, back-press,
 * new-intent and activity-result events to each kept part in list order. attach must run before
 * any dispatch call for that call to reach anything. Parts dropped in attach get no events.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import com.galnetra.android.part.IPartHost

class PartManager {

    var parts: MutableList<BasePart> = mutableListOf()
    var container: ViewGroup? = null
    var host: IPartHost? = null

    fun dispatchAction(action: String, data: Any?) {
        parts.forEach { it.onAction(action, data) }
    }

    /**
     * Calling attach again appends to the existing list without clearing it and replaces the
     * stored host and container.
     */
    fun attach(parts: List<BasePart>, partHost: IPartHost, view: ViewGroup?) {
        container = view
        host = partHost

        parts.forEach { part ->
            // Only parts that report true are kept and attached.
            if (part.consumesBack()) {
                this.parts.add(part)
                // Passes the stored container, which may be null.
                part.attach(partHost, container)
            }
        }
    }

    fun dispatchCreate(savedInstanceState: Bundle?) =
        parts.forEach { it.onPartCreate(savedInstanceState) }

    fun dispatchDestroy() = parts.forEach { it.onPartDestroy() }

    /**
     * Every part is called and return values are ignored, so one part cannot stop delivery to the
     * rest.
     */
    fun dispatchBackPress() = parts.forEach { it.onBackPress() }
    fun dispatchNewIntent(intent: Intent?) = parts.forEach { it.onNewIntent(intent) }
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        parts.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun dispatchPause() = parts.forEach { it.onPartPause() }
    fun dispatchResume() = parts.forEach { it.onPartResume() }
}
