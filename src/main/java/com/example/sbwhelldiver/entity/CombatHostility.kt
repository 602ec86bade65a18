package com.example.sbwhelldiver.entity

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.Enemy

/** Who the FRV's automatic guns treat as hostile. */
object CombatHostility {
    /** A monster, or a mob whose current target is the driver. */
    fun isHostileTo(mob: LivingEntity, driver: LivingEntity?) =
        mob is Enemy || driver != null && mob is Mob && mob.m_5448_() === driver
}
