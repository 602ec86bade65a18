package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.init.ModDamageTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity

/** Blasts set off by the mod's vehicles. */
object SentryExplosion {
    /**
     * The flamer's fuel tank going up: radius 3 to 8 and damage 10 to 40 as the tank goes from
     * empty to full; everything within the radius takes that damage scaled down with distance.
     */
    fun frvTank(level: ServerLevel, vehicle: Entity, fuel: Int) {
        val load = fuel.coerceIn(0, FrvEntity.FUEL_CAPACITY).toDouble() / FrvEntity.FUEL_CAPACITY
        val radius = 3.0 + 5.0 * load
        val damage = 10.0 + 30.0 * load
        val center = vehicle.m_20191_().m_82399_()
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11937_, SoundSource.NEUTRAL, 4f, 0.8f)
        val source = DamageSource(ModDamageTypes.CUSTOM_EXPLOSION, vehicle, vehicle)
        for (target in level.m_6443_(Entity::class.java, vehicle.m_20191_().m_82400_(radius)) { it !== vehicle && it.m_6084_() }) {
            val distance = target.m_20191_().m_82399_().m_82554_(center)
            if (distance < radius) target.m_6469_(source, (damage * (1.0 - distance / radius)).toFloat())
        }
    }
}
