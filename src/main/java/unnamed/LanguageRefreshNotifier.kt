package unnamed

import com.alibaba.intl.android.i18n.base.LanguageChangedListener
import com.alibaba.intl.android.i18n.base.LanguageInterface
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App language changes, as events for screens that re-read localized copy. The language service
 * keeps its listeners for the life of the process, so one listener is registered, on first use.
 */
object LanguageRefreshNotifier {
    private val events = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val listener = LanguageChangedListener { language -> events.tryEmit(language) }

    fun refreshEvents(): Flow<String> {
        LanguageInterface.getInstance()?.registerListener(listener)
        return events
    }
}
