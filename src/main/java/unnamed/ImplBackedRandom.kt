package unnamed

import kotlin.random.Random

/**
 * Adapts a java.util.Random, supplied by subclasses through impl, to the kotlin.random.Random API;
 * every overridden method forwards to impl, so the values produced follow that instance.
 */
internal abstract class ImplBackedRandom : Random() {
    abstract val impl: java.util.Random

    // 重写 kotlin.random.Random 的所有核心方法
    override fun nextBits(bitCount: Int): Int {
        return impl.nextInt().takeUpperBits(bitCount)
    }

    override fun nextBoolean(): Boolean {
        return impl.nextBoolean()
    }

    /**
     * Fills the caller's array in place and returns that same array rather than a new one.
     */
    override fun nextBytes(array: ByteArray): ByteArray {
        impl.nextBytes(array)
        return array
    }

    override fun nextDouble(): Double {
        return impl.nextDouble()
    }

    override fun nextFloat(): Float {
        return impl.nextFloat()
    }

    override fun nextInt(): Int {
        return impl.nextInt()
    }

    override fun nextLong(): Long {
        return impl.nextLong()
    }

    // 覆盖带范围的重载方法
    override fun nextInt(until: Int): Int {
        return impl.nextInt(until)
    }
}
