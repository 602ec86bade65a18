package com.example.sbwhelldiver.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** Where a gun's line of fire ends. */
object EmplacementAimTrace {
    /** The gun's full range, as far as a round's predicted flight is walked. */
    const val RANGE = 200.0

    /**
     * The first point where a ray from start along direction meets a block or a living thing
     * other than the vehicle and its riders, or its far end.
     */
    fun trace(vehicle: Entity, start: Vec3, direction: Vec3, distance: Double = RANGE): Vec3 {
        val level = vehicle.m_9236_()
        val far = start.m_82549_(direction.m_82541_().m_82490_(distance))
        var end = level.m_45547_(ClipContext(start, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle)).m_82450_()
        for (entity in level.m_6443_(LivingEntity::class.java, span(start, end)) { it !== vehicle && it.m_20202_() !== vehicle && it.m_6084_() }) {
            val hit = entity.m_20191_().m_82371_(start, end).orElse(null) ?: continue
            end = hit
        }
        return end
    }
}

/** The box around a segment, grown by a block, for finding entities near it. */
internal fun span(a: Vec3, b: Vec3) = AABB(
    minOf(a.f_82479_, b.f_82479_), minOf(a.f_82480_, b.f_82480_), minOf(a.f_82481_, b.f_82481_),
    maxOf(a.f_82479_, b.f_82479_), maxOf(a.f_82480_, b.f_82480_), maxOf(a.f_82481_, b.f_82481_),
).m_82400_(1.0)
