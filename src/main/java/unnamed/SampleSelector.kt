package unnamed

import kotlin.random.Random

object SampleSelector {
    const val SELECTION_COUNT = 3
    const val SAMPLE_SIZE = 4

    /**
     * Selects the display samples for one category. Categories that show all samples
     * keep every deduplicated sample; the others get [SAMPLE_SIZE] random deduplicated samples.
     */
    fun selectSamples(
        category: OnboardingCategory
    ): List<OnboardingSample> {
        return if (category.showAllQueries) {
            dedupeSamples(category.samples)
        } else {
            pickSamples(category.samples, SAMPLE_SIZE)
        }
    }

    /** Deduplicates [samples] (by trimmed text), shuffles them and takes up to [size]. */
    fun pickSamples(samples: List<OnboardingSample>, size: Int): List<OnboardingSample> {
        // A negative size is coerced to 0 and yields an empty list rather than throwing.
        return dedupeSamples(samples).shuffled().take(size.coerceAtLeast(0))
    }

    /**
     * Selects up to [SELECTION_COUNT] samples spread over the category groups. Categories are
     * grouped by their group label, falling back to their name. If the result repeats the
     * [previous] selection, one slot is replaced by a sample that was not shown before.
     */
    fun selectDiverse(
        categories: List<OnboardingCategory>,
        previous: List<OnboardingSample> = emptyList(),
        random: Random = Random.Default
    ): List<OnboardingSample> {
        val pools = categories
            .groupBy { it.category.ifEmpty { it.categoryName } }
            .map { (_, group) -> dedupeSamples(group.flatMap { it.samples }) }
            .filter { it.isNotEmpty() }
        if (pools.isEmpty()) return emptyList()

        val groupOrder = pools.indices.toList().shuffled(random)
        val selectedGroups = when (pools.size) {
            // With one pool, all slots come from it, capped by its size so each slot can still get
            // a distinct text.
            1 -> List(minOf(SELECTION_COUNT, pools[0].size)) { groupOrder[0] }
            // With two pools, the first shuffled group gets two slots; for example, order [1, 0]
            // gives groups 1, 0, 1.
            2 -> listOf(groupOrder[0], groupOrder[1], groupOrder[0])
            else -> groupOrder.take(SELECTION_COUNT)
        }
        val representatives = mutableSetOf<String>()
        val picked = selectedGroups.map { groupIndex ->
            val pool = pools[groupIndex].filter { it.queryText.trim() !in representatives }
                .ifEmpty { pools[groupIndex] }
            pool.random(random).also { representatives.add(it.queryText.trim()) }
        }

        val previousKeys = previous.map { it.queryText.trim() }.toSet()
        // The check compares sets of trimmed texts, so the same samples in a new order still count
        // as a repeat.
        if (representatives != previousKeys) return picked

        // Same selection as last time: swap one slot for a sample that was not shown before.
        val closeGroups = groupOrder
            .filter { it !in selectedGroups }
        for (slot in picked.indices.shuffled(random)) {
            val candidateGroups = if (pools.size >= SELECTION_COUNT) {
                closeGroups
            } else {
                emptyList()
            }
            // The slot's own group is tried first, then groups that got no slot.
            for (groupIndex in listOf(selectedGroups[slot]) + candidateGroups) {
                val candidates = pools[groupIndex].filter { it.queryText.trim() !in previousKeys }
                if (candidates.isEmpty()) continue
                return picked.toMutableList().apply { this[slot] = candidates.random(random) }
            }
        }
        // If every pool holds only texts shown last time, the repeat is returned unchanged.
        return picked
    }

    /** Keeps the first sample of each non-empty trimmed text. */
    fun dedupeSamples(samples: List<OnboardingSample>): List<OnboardingSample> {
        val seen = HashSet<String>()
        // add() runs first, so blank texts are recorded as seen but never kept.
        return samples.filter { seen.add(it.queryText.trim()) && it.queryText.trim().isNotEmpty() }
    }

}
