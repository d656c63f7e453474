/*
 * Collects longs into a fixed array, then builds one LongArray of totalSize through the base
 * toArray.
 */
package unnamed

public class LongList(size: Int) : SpreadArgsBuilder<LongArray>(size) {
  private val values: LongArray = LongArray(size)

  override fun sizeOf(spreadArgument: LongArray): Int = spreadArgument.size

  public fun add(value: Long) {
    values[position++] = value
  }

  public fun toArray(): LongArray {
    return toArray(values, LongArray(totalSize()))
  }
}
