package com.galnetra.work.aichat.track

/** Set holding at most [capacity] elements; adding past it drops the oldest one first (FIFO). */
class FifoBoundedSet<T>(private val capacity: Int = 200) {
    private val items = LinkedHashSet<T>()

    fun contains(element: T): Boolean = element in items

    /** Adds [element] unless present; returns true when it was added. */
    fun addIfAbsent(element: T): Boolean {
        if (element in items) return false
        items.add(element)
        while (items.size > capacity) items.remove(items.first())
        return true
    }

    fun add(element: T): Boolean = addIfAbsent(element)

    fun remove(element: T): Boolean = items.remove(element)
}
