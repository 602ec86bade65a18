// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys): vectors, boxes and hit results.
package net.minecraft.world.phys

import java.util.Optional
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Vec3(@JvmField val f_82479_: Double, @JvmField val f_82480_: Double, @JvmField val f_82481_: Double) {
    fun m_82549_(o: Vec3) = m_82520_(o.f_82479_, o.f_82480_, o.f_82481_)
    fun m_82546_(o: Vec3) = m_82520_(-o.f_82479_, -o.f_82480_, -o.f_82481_)
    fun m_82520_(x: Double, y: Double, z: Double) = Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z)
    fun m_82490_(d: Double) = Vec3(f_82479_ * d, f_82480_ * d, f_82481_ * d)
    fun m_82541_(): Vec3 = m_82553_().let { if (it < 1e-4) f_82478_ else m_82490_(1.0 / it) }
    fun m_82526_(o: Vec3) = f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_
    fun m_82556_() = m_82526_(this)
    fun m_82553_() = sqrt(m_82556_())
    fun m_82557_(o: Vec3) = m_82546_(o).m_82556_()
    fun m_82554_(o: Vec3) = sqrt(m_82557_(o))
    fun m_165925_() = f_82479_ * f_82479_ + f_82481_ * f_82481_
    fun m_165924_() = sqrt(m_165925_())
    fun m_165921_(o: Vec3, d: Double) = m_82549_(o.m_82546_(this).m_82490_(d))

    /** Rotates about the y axis by [radians]. */
    fun m_82524_(radians: Float): Vec3 {
        val c = cos(radians.toDouble())
        val s = sin(radians.toDouble())
        return Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s)
    }

    /**
     * Compares with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike Minecraft's
     * Double.compare-based equals.
     */
    override fun equals(other: Any?) =
        other is Vec3 && other.f_82479_ == f_82479_ && other.f_82480_ == f_82480_ && other.f_82481_ == f_82481_
    override fun hashCode() = listOf(f_82479_, f_82480_, f_82481_).hashCode()
    /**
     * Rounds to two places, where Minecraft prints the full doubles.
     */
    override fun toString() = "(%.2f, %.2f, %.2f)".format(f_82479_, f_82480_, f_82481_)

    companion object {
        @JvmField val f_82478_ = Vec3(0.0, 0.0, 0.0)

        /** Look direction for a pitch and yaw in degrees: yaw 0 looks +z, positive pitch looks down. */
        @JvmStatic fun m_82498_(pitch: Float, yaw: Float): Vec3 {
            val p = Math.toRadians(pitch.toDouble())
            val y = Math.toRadians(yaw.toDouble())
            return Vec3(-sin(y) * cos(p), -sin(p), cos(y) * cos(p))
        }
    }
}

class Vec2(@JvmField val f_82470_: Float, @JvmField val f_82471_: Float) {
    companion object {
        @JvmField val f_82462_ = Vec2(0f, 0f)
    }
}

/**
 * Corners are kept as given, where Minecraft's constructor sorts each axis so min never exceeds
 * max; a negative inflate larger than the box stays inverted here.
 */
class AABB(
    @JvmField val f_82288_: Double, @JvmField val f_82289_: Double, @JvmField val f_82290_: Double,
    @JvmField val f_82291_: Double, @JvmField val f_82292_: Double, @JvmField val f_82293_: Double,
) {
    fun m_82377_(x: Double, y: Double, z: Double) =
        AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z)
    fun m_82400_(d: Double) = m_82377_(d, d, d)
    fun m_82383_(v: Vec3) = AABB(
        f_82288_ + v.f_82479_, f_82289_ + v.f_82480_, f_82290_ + v.f_82481_,
        f_82291_ + v.f_82479_, f_82292_ + v.f_82480_, f_82293_ + v.f_82481_,
    )
    fun m_82399_() = Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2)
    fun intersects(o: AABB) = f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ &&
        f_82292_ > o.f_82289_ && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_

    /** First point where the segment from [from] to [to] enters the box, if it does. */
    fun m_82371_(from: Vec3, to: Vec3): Optional<Vec3> {
        val min = doubleArrayOf(f_82288_, f_82289_, f_82290_)
        val max = doubleArrayOf(f_82291_, f_82292_, f_82293_)
        val start = doubleArrayOf(from.f_82479_, from.f_82480_, from.f_82481_)
        val d = doubleArrayOf(to.f_82479_ - start[0], to.f_82480_ - start[1], to.f_82481_ - start[2])
        var enter = 0.0
        var exit = 1.0
        for (i in 0..2) {
            if (d[i] == 0.0) {
                if (start[i] < min[i] || start[i] > max[i]) return Optional.empty()
                continue
            }
            val a = (min[i] - start[i]) / d[i]
            val b = (max[i] - start[i]) / d[i]
            enter = maxOf(enter, minOf(a, b))
            exit = minOf(exit, maxOf(a, b))
        }
        if (enter > exit) return Optional.empty()
        return Optional.of(from.m_165921_(to, enter))
    }
}

/**
 * Concrete and holds its own type, where Minecraft's HitResult is abstract and BlockHitResult or
 * EntityHitResult supplies the type.
 */
open class HitResult(private val type: Type, private val location: Vec3) {
    enum class Type { MISS, BLOCK, ENTITY }

    fun m_6662_() = type
    fun m_82450_() = location
}
