/*
 * Sorts a range of an unsigned array in place with recursive quicksort, using one copy of the code
 * per element type. Each entry point takes an exclusive end and hands an inclusive range to its
 * range sorter. The range sorter partitions around the middle element and recurses into both
 * sides.
 */
package unnamed

import kotlin.ExperimentalUnsignedTypes

/**
 * Hoare-style partition. Afterwards, every index below the returned one holds values no greater
 * than the pivot, and every index from it on holds values no smaller. For example, [3,1,2] over
 * 0..2 takes pivot 1, swaps to [1,3,2] and returns 1.
 */
@ExperimentalUnsignedTypes
private fun partitionLongs(array: ULongArray, leftIndex: Int, rightIndex: Int): Int {
    var left = leftIndex
    var right = rightIndex
    val pivot = array[(left + right) / 2]

    while (left <= right) {
        // Each scan stops on a value equal to the pivot or on an element already swapped, so
        // neither scan leaves the range.
        while (array[left] < pivot) left++
        while (array[right] > pivot) right--
        if (left <= right) {
            val temp = array[left]
            array[left] = array[right]
            array[right] = temp
            left++
            right--
        }
    }

    return left
}

/**
 * Same partition as for longs, applied to bytes.
 */
@ExperimentalUnsignedTypes
private fun partitionBytes(array: UByteArray, leftIndex: Int, rightIndex: Int): Int {
    var left = leftIndex
    var right = rightIndex
    val pivot = array[(left + right) / 2]

    while (left <= right) {
        while (array[left] < pivot) left++
        while (array[right] > pivot) right--
        if (left <= right) {
            val temp = array[left]
            array[left] = array[right]
            array[right] = temp
            left++
            right--
        }
    }

    return left
}

/**
 * Same partition, applied to shorts.
 */
@ExperimentalUnsignedTypes
private fun partitionShorts(array: UShortArray, leftIndex: Int, rightIndex: Int): Int {
    var left = leftIndex
    var right = rightIndex
    val pivot = array[(left + right) / 2]

    while (left <= right) {
        while (array[left] < pivot) left++
        while (array[right] > pivot) right--
        if (left <= right) {
            val temp = array[left]
            array[left] = array[right]
            array[right] = temp
            left++
            right--
        }
    }

    return left
}

/**
 * Same partition, applied to ints.
 */
@ExperimentalUnsignedTypes
private fun partitionInts(array: UIntArray, leftIndex: Int, rightIndex: Int): Int {
    var left = leftIndex
    var right = rightIndex
    val pivot = array[(left + right) / 2]

    while (left <= right) {
        while (array[left] < pivot) left++
        while (array[right] > pivot) right--
        if (left <= right) {
            val temp = array[left]
            array[left] = array[right]
            array[right] = temp
            left++
            right--
        }
    }

    return left
}

/**
 * Recurses only into sides with at least two elements. Continuing the [3,1,2] case, the left side
 * 0..0 is skipped and 1..2 is sorted.
 */
@ExperimentalUnsignedTypes
private fun sortLongRange(array: ULongArray, leftIndex: Int, rightIndex: Int) {
    val index = partitionLongs(array, leftIndex, rightIndex)
    if (leftIndex < index - 1) {
        sortLongRange(array, leftIndex, index - 1)
    }
    if (index < rightIndex) {
        sortLongRange(array, index, rightIndex)
    }
}

@ExperimentalUnsignedTypes
private fun sortByteRange(array: UByteArray, leftIndex: Int, rightIndex: Int) {
    val index = partitionBytes(array, leftIndex, rightIndex)
    if (leftIndex < index - 1) {
        sortByteRange(array, leftIndex, index - 1)
    }
    if (index < rightIndex) {
        sortByteRange(array, index, rightIndex)
    }
}

@ExperimentalUnsignedTypes
private fun sortShortRange(array: UShortArray, leftIndex: Int, rightIndex: Int) {
    val index = partitionShorts(array, leftIndex, rightIndex)
    if (leftIndex < index - 1) {
        sortShortRange(array, leftIndex, index - 1)
    }
    if (index < rightIndex) {
        sortShortRange(array, index, rightIndex)
    }
}

@ExperimentalUnsignedTypes
private fun sortIntRange(array: UIntArray, leftIndex: Int, rightIndex: Int) {
    val index = partitionInts(array, leftIndex, rightIndex)
    if (leftIndex < index - 1) {
        sortIntRange(array, leftIndex, index - 1)
    }
    if (index < rightIndex) {
        sortIntRange(array, index, rightIndex)
    }
}

/**
 * toIndex is exclusive, so sorting 0 until 3 sorts indices 0..2.
 */
@ExperimentalUnsignedTypes
internal fun sortLongs(array: ULongArray, fromIndex: Int, toIndex: Int) {
    sortLongRange(array, fromIndex, toIndex - 1)
}

@ExperimentalUnsignedTypes
internal fun sortBytes(array: UByteArray, fromIndex: Int, toIndex: Int) {
    sortByteRange(array, fromIndex, toIndex - 1)
}

@ExperimentalUnsignedTypes
internal fun sortShorts(array: UShortArray, fromIndex: Int, toIndex: Int) {
    sortShortRange(array, fromIndex, toIndex - 1)
}

@ExperimentalUnsignedTypes
internal fun sortInts(array: UIntArray, fromIndex: Int, toIndex: Int) {
    sortIntRange(array, fromIndex, toIndex - 1)
}
