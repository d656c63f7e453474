package unnamed

import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption

/**
 * Sort helpers for the agent picker.
 *
 * ### Sort passes
 * 1. **[sortWithPreferred]** — the option matching `srcOptionId` first, then the
 *    option matching `selectedOptionId`; the rest keep their order.
 * 2. **[sortBySchedule]** — bucketed schedule sort (current > upcoming >
 *    past > unset), with the option matching `preferredOptionId` pinned to the top.
 */
internal object ScheduleSorter {

    const val SCHEDULE_GROUP: String = "schedule"

    /**
     * Sorts the option matching [srcOptionId] to the top, then the option
     * matching [selectedOptionId] below it.
     */
    fun sortWithPreferred(
        options: List<AccioWorkConversationOption>,
        srcOptionId: String?,
        selectedOptionId: String?,
    ): List<AccioWorkConversationOption> =
        options.sortedWith(PreferredOptionComparator(srcOptionId, selectedOptionId))

    fun sortBySchedule(
        options: List<AccioWorkConversationOption>,
        scheduleSorted: Boolean,
        nowMs: Long,
        preferredOptionId: String? = null,
    ): List<AccioWorkConversationOption> {
        // When scheduleSorted is false the input is returned unchanged, so preferredOptionId is
        // not pinned either.
        if (!scheduleSorted) return options
        return options.mapIndexed { index, agent ->
            val schedule = agent.schedule
            /*
             * Bucket sort key. Lower = higher in the picker list.
             *  - `-1` the option matching preferredOptionId, pinned to the very top.
             *  - `0`  current — schedule active right now.
             *  - `1`  upcoming — schedule starts in the future.
             *  - `2`  past — schedule already ended before now.
             *  - `3`  unset — no schedule.
             */
            val group = when {
                // Checked first, so the preferred option is pinned even without a schedule.
                agent.id == preferredOptionId -> -1
                schedule == null -> 3
                // Start is inclusive and end exclusive. nowMs equal to startsAtMs is current;
                // nowMs equal to endsAtMs is past.
                nowMs < schedule.startsAtMs -> 1
                nowMs < schedule.endsAtMs -> 0
                else -> 2
            }
            val time = when (group) {
                // The non-null assertions hold because groups 0 to 2 are only reached with a
                // schedule.
                0 -> schedule!!.endsAtMs           // current → soonest-ending first
                1 -> schedule!!.startsAtMs         // upcoming → soonest-starting first
                // Negating makes the ascending sort put later end times first. An end of 900 sorts
                // before an end of 500.
                2 -> -schedule!!.endsAtMs          // past    → most-recently-ended first
                else -> 0L
            }
            // index is the position in the input list, used as the final tie-breaker.
            Keyed(agent, index, group, time)
        }
            .sortedWith(
                compareBy(
                    Keyed::group,
                    Keyed::time,
                    Keyed::index,
                ),
            )
            .map(Keyed::option)
    }

    private data class Keyed(
        val option: AccioWorkConversationOption,
        // Catalog position; breaks ties so the catalog order is kept within a group.
        val index: Int,
        val group: Int,
        val time: Long,
    )

    private class PreferredOptionComparator(
        private val srcOptionId: String?,
        private val selectedOptionId: String?,
    ) : Comparator<AccioWorkConversationOption> {
        override fun compare(
            a: AccioWorkConversationOption,
            b: AccioWorkConversationOption,
        ): Int {
            fun tier(option: AccioWorkConversationOption): Int = when (option.id) {
                // If both fields point at the same option, srcOptionId wins.
                srcOptionId -> 0
                selectedOptionId -> 1
                else -> 2
            }
            // sortedWith is stable, so options in the same tier keep their input order.
            return tier(a).compareTo(tier(b))
        }
    }
}
