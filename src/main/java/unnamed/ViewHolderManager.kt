/*
 * Maps chat model classes to integer view types, and view types to holder creators. An adapter
 * asks getViewType for a model's type, then createViewHolder2 for a holder of that type. A class
 * gets its own creator only if registerCreator ran for it first; otherwise it falls back to type 0
 * and the default creator.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.taobao.android.dinamicx.DinamicXEngine

class ViewHolderManager @JvmOverloads constructor(
    var dinamicXEngine: DinamicXEngine? = null,
    val defaultCreator: ViewHolderCreator = DefaultViewHolderCreator()
) {
    val viewHolderCreators = mutableMapOf<Int, ViewHolderCreator>()
    val viewTypesByModelClassName = mutableMapOf<String, Int>()
    /**
     * Starts at 1 so registered types never collide with DEFAULT_TYPE.
     */
    var nextViewType = DEFAULT_TYPE + 1

    @Suppress("unused")
    fun createViewHolder2(viewType: Int, context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val startTime = SystemClock.elapsedRealtime()
        // DEFAULT_TYPE, and any type without a creator, is built by defaultCreator.
        val creator = viewHolderCreators.getOrDefault(viewType, defaultCreator)
        val holder = creator.createViewHolder(context, parent, pageInfo)
        val dt = SystemClock.elapsedRealtime() - startTime
        DplLogger.logVerbose(TAG, "createViewHolder: ${holder.javaClass.simpleName} cost: ${dt}ms")
        return holder
    }

    // Unregistered model classes fall back to the default view type and are reported once.
    @Suppress("unused")
    fun getViewType(model: ChatItem2): Int {
        val className = model.javaClass.name
        return viewTypesByModelClassName[className] ?: DEFAULT_TYPE.also { reportUnregisteredModel(className) }
    }

    @Suppress("unused")
    fun registerCreator(modelClass: Class<out ChatItem2>, creator: ViewHolderCreator) {
        // The first registration gets type 1 and the next gets 2. Registering a class again gives
        // it a fresh type, and its earlier creator stays in the map.
        viewTypesByModelClassName[modelClass.name] = nextViewType
        viewHolderCreators[nextViewType] = creator
        nextViewType = nextViewType.inc()
    }

    fun reportUnregisteredModel(modelClassName: String) {
        // Set.add returns false for a name already present. The set lives in the companion and is
        // shared by every instance, so each class name is tracked at most once per process.
        val registered = !registeredModelClassNames.add(modelClassName)
        if (registered) {
            return
        }
        val map = TrackMap()
            .addMap("errType", "register_error")
            .addMap("errorDesc", "$modelClassName not registered!")
        BusinessTrackInterface.getInstance().onCustomEvent("", ":::accio_message.content_error", map)
    }

    companion object {
        private val registeredModelClassNames = mutableSetOf<String>()

        @Suppress("MemberVisibilityCanBePrivate")
        internal const val DEFAULT_TYPE = 0

        const val TAG = "ViewHolderManager-log"
    }
}
