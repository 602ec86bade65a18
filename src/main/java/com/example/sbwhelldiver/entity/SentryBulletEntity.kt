package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult

/**
 * A round fired by the FRV's guns. It flies by its motion, drops by its gravity, and hurts the
 * first living thing or vehicle in its path other than its owner, the vehicle that fired it and
 * that vehicle's riders; it goes away on a hit, on a block, or after its lifetime.
 */
class SentryBulletEntity(type: EntityType<*>, level: Level) : Projectile(type, level) {
    private var emitterId = -1
    private var damage = 0f
    private var gravity = 0f

    fun setEmitterId(id: Int) { emitterId = id }
    fun setDamage(value: Float) { damage = value }
    fun setCustomGravity(value: Float) { gravity = value }

    override fun m_6075_() {
        super.m_6075_()
        if (f_19797_ > LIFETIME) return m_146870_()
        val level = m_9236_()
        val start = m_20182_()
        val motion = m_20184_()
        val block = level.m_45547_(ClipContext(start, start.m_82549_(motion), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
        val end = block.m_82450_()
        val target = level.m_6443_(Entity::class.java, span(start, end), ::canHit)
            .mapNotNull { e -> e.m_20191_().m_82400_(0.1).m_82371_(start, end).orElse(null)?.let { e to start.m_82557_(it) } }
            .minByOrNull { it.second }?.first
        if (target != null) {
            target.m_6469_(DamageSource(DamageTypes.MOB_PROJECTILE, this, m_19749_()), damage)
            return m_146870_()
        }
        if (block.m_6662_() != HitResult.Type.MISS) return m_146870_()
        m_146884_(end)
        m_20256_(motion.m_82520_(0.0, -gravity.toDouble(), 0.0))
    }

    private fun canHit(entity: Entity) = (entity is LivingEntity || entity is VehicleEntity) && entity.m_6084_() &&
        entity !== m_19749_() && entity.m_19879_() != emitterId && entity.m_20202_()?.m_19879_() != emitterId

    private companion object {
        const val LIFETIME = 100
    }
}
