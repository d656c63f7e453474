/*
 * Keeps, for each scope, a set of three categories and the sample text currently shown for each,
 * so that repeated calls return the same texts until advance moves each category to its next
 * sample. Categories are grouped by category, or by categoryName when that is empty, and their
 * samples are deduplicated. With three or fewer non-empty groups the call goes to
 * SampleSelector.selectDiverse and saved state is left alone. @Synchronized serializes calls on
 * one object, and the companion instance shares a single state map.
 */
package unnamed

import kotlin.random.Random

class CategoryTextRotator {
    private data class State(
        val categoryKeys: List<String>,
        val currentTexts: Map<String, String>
    )

    /**
     * Keyed by list contents; each call stores under scope.toList(), so the entry is keyed by a
     * new list rather than the caller's own.
     */
    private val stateByScope = linkedMapOf<List<String>, State>()

    @Synchronized
    fun pickTexts(
        scope: List<String>,
        categories: List<OnboardingCategory>,
        advance: Boolean = false,
        previous: List<OnboardingSample> = emptyList(),
        random: Random = Random.Default
    ): List<OnboardingSample> {
        val categoryMap = linkedMapOf<String, MutableList<OnboardingCategory>>()
        categories.forEach { category ->
            val key = category.category.ifEmpty { category.categoryName }
            categoryMap.getOrPut(key) { mutableListOf() }.add(category)
        }

        val samplesByCategory = categoryMap.mapValuesTo(linkedMapOf()) { entry ->
            SampleSelector.dedupeSamples(entry.value.flatMap { it.samples })
        }
        val rotatableCategories = samplesByCategory.filterValues { it.isNotEmpty() }
        /**
         * Example: four groups exist but one has no samples, leaving three, so the diverse
         * selector handles it.
         */
        if (rotatableCategories.size <= 3) {
            return SampleSelector.selectDiverse(categories, previous, random)
        }

        val saved = stateByScope[scope]
        val previousKeys = saved?.categoryKeys.orEmpty()
        val persistedKeys = previousKeys.filter { it in rotatableCategories.keys }
        /**
         * Saved keys that still have samples keep their order, and free slots are filled from the
         * other keys at random. Example: saved [A, B, C], B now empty → [A, C] plus one random
         * key.
         */
        val stableKeys = persistedKeys + (rotatableCategories.keys - persistedKeys.toSet())
            .shuffled(random)
            .take(3 - persistedKeys.size)

        val picked = stableKeys.map { category ->
            val candidates = rotatableCategories.getValue(category)
            // Saved texts are trimmed, so the comparison trims too; no saved state or a vanished
            // text gives -1 and a random pick.
            val currentIndex = candidates.indexOfFirst { sample ->
                sample.queryText.trim() == saved?.currentTexts?.get(category)
            }
            val nextIndex = when {
                currentIndex < 0 -> random.nextInt(candidates.size)
                // Wraps around: index 2 of 3 candidates advances to 0.
                advance -> (currentIndex + 1) % candidates.size
                else -> currentIndex
            }
            candidates[nextIndex]
        }

        /**
         * Replaces the whole state for the scope, dropping texts of categories no longer picked.
         */
        stateByScope[scope.toList()] = State(
            categoryKeys = stableKeys,
            currentTexts = stableKeys.zip(picked.map { it.queryText.trim() }).toMap()
        )
        return picked
    }

    companion object {
        val instance = CategoryTextRotator()
    }
}
