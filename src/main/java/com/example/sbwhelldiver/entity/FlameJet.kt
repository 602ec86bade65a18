package com.example.sbwhelldiver.entity

import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.Vec3

/** One jet of flame from the flamer's nozzle. */
object FlameJet {
    /**
     * Burns along the gun's direction out to FlameClock.RANGE or the first block: living things
     * within half a block of the path, other than the vehicle and its riders, are hurt by
     * [damage] caused by [owner] and set on fire; flame particles mark the path.
     */
    fun spray(level: ServerLevel, vehicle: Entity, origin: Vec3, direction: Vec3, damage: Float, owner: Entity) {
        val far = origin.m_82549_(direction.m_82541_().m_82490_(FlameClock.RANGE))
        val end = level.m_45547_(ClipContext(origin, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle)).m_82450_()
        val source = DamageSource(DamageTypes.IN_FIRE, null, owner)
        for (target in level.m_6443_(LivingEntity::class.java, span(origin, end)) { it !== vehicle && it.m_20202_() !== vehicle }) {
            if (!target.m_20191_().m_82400_(0.5).m_82371_(origin, end).isPresent) continue
            target.m_6469_(source, damage)
            target.m_20254_(5)
        }
        val steps = origin.m_82554_(end).toInt()
        for (i in 0..steps) {
            val at = origin.m_165921_(end, if (steps == 0) 0.0 else i.toDouble() / steps)
            level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_, 3, 0.1, 0.1, 0.1, 0.02)
        }
    }
}
