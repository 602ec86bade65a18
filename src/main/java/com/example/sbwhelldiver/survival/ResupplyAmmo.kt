package com.example.sbwhelldiver.survival

import com.example.sbwhelldiver.init.ModItems
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/** Ammo cases taken from the supply FRV's rack. */
object ResupplyAmmo {
    /** One case into the inventory, or at the player's feet when it is full. */
    fun collectCase(player: ServerPlayer) {
        val case = ItemStack(ModItems.AMMO_CASE.get())
        if (!player.m_150109_().m_36054_(case)) player.m_36176_(case, false)
    }

    fun playPickupSound(level: Level, x: Double, y: Double, z: Double) {
        level.m_6263_(null, x, y, z, SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6f, 1f)
    }
}
