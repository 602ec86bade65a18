package com.example.sbwhelldiver.entity

import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sign

/** Angle math for crewed guns, in Minecraft's look convention: yaw 0 looks +z, positive pitch looks down. */
object EmplacementAimMath {
    fun direction(yaw: Float, pitch: Float): Vec3 = Vec3.m_82498_(pitch, yaw)

    /** Yaw and pitch in degrees of a direction; the inverse of [direction]. */
    fun angles(direction: Vec3): Vec2 {
        val d = direction.m_82541_()
        return Vec2(
            Math.toDegrees(atan2(-d.f_82479_, d.f_82481_)).toFloat(),
            Math.toDegrees(-asin(d.f_82480_.coerceIn(-1.0, 1.0))).toFloat(),
        )
    }

    /**
     * One tick of slewing from current toward target, at most ergonomics/5 degrees, along the
     * short arc when [wrap] is set; within one step it lands exactly on the target.
     */
    fun follow(current: Float, target: Float, wrap: Boolean, ergonomics: Double): Float {
        val error = if (wrap) Mth.m_14177_(target - current) else target - current
        val step = (ergonomics / 5.0).toFloat()
        return if (abs(error) <= step) target else current + step * sign(error)
    }
}
