// Stand-in for Superb Warfare's oriented hitbox: a box with centre, half extents and rotation.
package com.atsuishio.superbwarfare.tools

import net.minecraft.world.phys.Vec3
import org.joml.Quaterniond
import org.joml.Vector3d
import java.util.Optional
import kotlin.math.abs

class OBB(val center: Vector3d, private val extents: Vector3d, private val rotation: Quaterniond, val part: Part) {
    enum class Part { BODY, WHEEL, COLLISION }

    fun updateRotation(value: Quaterniond) { rotation.set(value) }
    fun setExtents(value: Vector3d) { extents.set(value) }

    private fun local(point: Vector3d) = Quaterniond(rotation).conjugate().transform(Vector3d(point).sub(center))

    fun contains(point: Vec3): Boolean {
        val p = local(Vector3d(point.f_82479_, point.f_82480_, point.f_82481_))
        return abs(p.x) <= extents.x && abs(p.y) <= extents.y && abs(p.z) <= extents.z
    }

    /** Where the segment from [from] to [to] enters the box, if it does. */
    fun clip(from: Vector3d, to: Vector3d): Optional<Vector3d> {
        val a = local(from)
        val d = local(to).sub(a)
        var enter = 0.0
        var exit = 1.0
        for (i in 0..2) {
            val e = extents.get(i)
            if (d.get(i) == 0.0) {
                if (abs(a.get(i)) > e) return Optional.empty()
                continue
            }
            val t1 = (-e - a.get(i)) / d.get(i)
            val t2 = (e - a.get(i)) / d.get(i)
            enter = maxOf(enter, minOf(t1, t2))
            exit = minOf(exit, maxOf(t1, t2))
        }
        if (enter > exit) return Optional.empty()
        return Optional.of(Vector3d(to).sub(from).mul(enter).add(from))
    }
}
