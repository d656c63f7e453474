package unnamed

import android.content.SharedPreferences

/**
 * Shows of the home task panel, counted per sample key against the config's fatigue:
 * "memory_once" once per process, "persistent_once" once ever, "persistent_count" up to maxCount
 * times; any mode also waits intervalSeconds after the last show.
 */
internal class HomeTaskFatigueGate(private val prefs: SharedPreferences) {
    private val shownInProcess = HashSet<String>()

    /** Whether the panel may show now; nothing is recorded. */
    fun canShow(fatigue: HomeTaskFatigue, key: String, now: Long = System.currentTimeMillis()): Boolean {
        val count = prefs.getLong(countKey(key), 0L)
        val lastShown = prefs.getLong(timeKey(key), 0L)
        if (lastShown > 0 && now - lastShown < fatigue.intervalSeconds * 1000L) return false
        return when (fatigue.mode) {
            "memory_once" -> key !in shownInProcess
            "persistent_once" -> count == 0L
            "persistent_count" -> count < (fatigue.maxCount ?: 1L)
            else -> false
        }
    }

    /** Whether the panel may show now; when it may, the show is recorded. */
    fun allows(fatigue: HomeTaskFatigue, key: String, now: Long = System.currentTimeMillis()): Boolean {
        if (!canShow(fatigue, key, now)) return false
        shownInProcess += key
        prefs.edit()
            .putLong(countKey(key), prefs.getLong(countKey(key), 0L) + 1)
            .putLong(timeKey(key), now)
            .apply()
        return true
    }

    private fun countKey(key: String) = "count_$key"

    private fun timeKey(key: String) = "last_$key"
}

/** The fatigue gate under the name the home task presentation takes it by. */
internal typealias FatiguePolicy = HomeTaskFatigueGate
