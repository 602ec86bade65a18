// Stand-in for Minecraft 1.20.1 (net.minecraft.util): Mth and RandomSource.
package net.minecraft.util

import java.util.Random
import kotlin.math.floor

object Mth {
    @JvmStatic fun m_14107_(d: Double) = floor(d).toInt()
    @JvmStatic fun m_14177_(f: Float): Float {
        var w = f % 360f
        if (w >= 180f) w -= 360f
        if (w < -180f) w += 360f
        return w
    }
    @JvmStatic fun m_14179_(delta: Float, a: Float, b: Float) = a + delta * (b - a)
    @JvmStatic fun m_14139_(delta: Double, a: Double, b: Double) = a + delta * (b - a)
    @JvmStatic fun m_14189_(delta: Float, a: Float, b: Float) = a + delta * m_14177_(b - a)
    /**
     * A negative step throws here, the range being empty; Minecraft uses its absolute value.
     */
    @JvmStatic fun m_14121_(current: Float, target: Float, step: Float) =
        current + (target - current).coerceIn(-step, step)
}

class RandomSource(private val random: Random) {
    fun m_188501_() = random.nextFloat()
    fun m_188505_() = random.nextLong()
    fun m_188583_() = random.nextGaussian()

    companion object {
        @JvmStatic fun m_216327_() = RandomSource(Random())
    }
}
