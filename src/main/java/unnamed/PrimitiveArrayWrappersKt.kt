package unnamed

/** Returns an [Iterator] over the elements of a [BooleanArray]. */
public fun iterator(array: BooleanArray): BooleanIterator = BooleanArrayIterator(array)

/** Returns an [Iterator] over the elements of a [ByteArray]. */
public fun iterator(array: ByteArray): ByteIterator = ByteArrayIterator(array)

/** Returns an [Iterator] over the elements of a [CharArray]. */
public fun iterator(array: CharArray): CharIterator = CharArrayIterator(array)

/** Returns an [Iterator] over the elements of a [ShortArray]. */
public fun iterator(array: ShortArray): ShortIterator = ShortArrayIterator(array)

/** Returns an [Iterator] over the elements of a [IntArray]. */
public fun iterator(array: IntArray): IntIterator = IntArrayIterator(array)

/** Returns an [Iterator] over the elements of a [LongArray]. */
public fun iterator(array: LongArray): LongIterator = LongArrayIterator(array)

/** Returns an [Iterator] over the elements of a [FloatArray]. */
public fun iterator(array: FloatArray): FloatIterator = FloatArrayIterator(array)

/** Returns an [Iterator] over the elements of a [DoubleArray]. */
public fun iterator(array: DoubleArray): DoubleIterator = DoubleArrayIterator(array)
