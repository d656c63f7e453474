/*
 * Tracks, per conversation, which workspace root is bound and a generation counter, so async image
 * work can tell whether its result is stale. bind moves to a new generation only when the
 * normalized root changes, and marks it committed until release clears that mark.
 * advanceGeneration bumps the counter and forgets the root, which makes every earlier Binding and
 * root-bearing Request stale. snapshot captures the current generation, which isRequestCurrent
 * later checks against the live state. All public methods synchronize on the tracker.
 */
package com.galnetra.work.aichat.components.markdown.items.image

import java.util.HashMap

class ConversationRootTracker {

    data class Request(
        val conversationId: String,
        val root: String,
        val generation: Long,
    )

    data class Binding(
        val conversationId: String,
        val root: String,
        val previousRoot: String?,
        val generation: Long,
    )

    /**
     * Latest generation per conversation; a missing entry counts as 0.
     */
    private val generations = HashMap<String, Long>()
    private val roots = HashMap<String, String>()
    /**
     * Holds a generation from bind until release removes it.
     */
    private val committedGenerations = HashMap<String, Long>()

    @Synchronized
    fun bind(conversationId: String, root: String, persistedRoot: String?): Binding? {
        val normalizedRoot = root.normalizeRoot()
        /**
         * The in-memory root wins over the persisted one, so persistedRoot only matters before the
         * first bind or after advanceGeneration.
         */
        val previousRoot = roots[conversationId] ?: persistedRoot?.normalizeRoot()
        /**
         * Example: bound "/ws/a" and new root " /ws/a/ " normalize equal, so nothing is returned
         * and the generation stays.
         */
        if (previousRoot == normalizedRoot) {
            roots[conversationId] = normalizedRoot
            return null
        }
        val generation = generationOf(conversationId) + 1L
        generations[conversationId] = generation
        roots[conversationId] = normalizedRoot
        committedGenerations[conversationId] = generation
        return Binding(conversationId, normalizedRoot, previousRoot, generation)
    }

    /**
     * The root is normalized but not compared with the bound root; that check happens in
     * isRequestCurrent.
     */
    @Synchronized
    fun snapshot(conversationId: String, root: String): Request =
        Request(conversationId, root.normalizeRoot(), generationOf(conversationId))

    @Synchronized
    fun release(binding: Binding): Boolean {
        // After a release the committed entry is gone, so isBindingCurrent fails and a second
        // release of the same Binding returns false.
        if (!isBindingCurrent(binding)) return false
        committedGenerations.remove(binding.conversationId)
        return true
    }

    @Synchronized
    fun generationOf(conversationId: String): Long = generations[conversationId] ?: 0L

    @Synchronized
    fun advanceGeneration(conversationId: String): Long {
        val generation = generationOf(conversationId) + 1L
        generations[conversationId] = generation
        // Dropping the committed mark makes the new generation current at once, with no bound
        // root.
        roots.remove(conversationId)
        committedGenerations.remove(conversationId)
        return generation
    }

    @Synchronized
    fun isBindingCurrent(binding: Binding): Boolean =
        generations[binding.conversationId] == binding.generation &&
            roots[binding.conversationId] == binding.root &&
            committedGenerations[binding.conversationId] == binding.generation

    @Synchronized
    fun isRequestCurrent(request: Request): Boolean =
        isGenerationCurrent(request.conversationId, request.generation) &&
            (request.root.isBlank() || roots[request.conversationId] == request.root)

    // A generation is current only once its binding has been released.
    @Synchronized
    fun isGenerationCurrent(conversationId: String, generation: Long): Boolean =
        generationOf(conversationId) == generation &&
            committedGenerations[conversationId] != generation

    private fun String.normalizeRoot(): String =
        trim().trimEnd('/')
}
