/*
 * Registers one sound event per name: three fixed names plus every name in
 * FrvGunReload.soundsByTick, looked up by name. A reload sound added to that table is therefore
 * registered with no change here.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.SbwHelldiver
import com.example.sbwhelldiver.asset.FrvGunReload
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

/** Every sound the FRV plays by name: gun fire, the supply sounds and the reload steps. */
object ModSounds {
    val SOUNDS: DeferredRegister<SoundEvent> = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, SbwHelldiver.MOD_ID)

    /**
     * distinct keeps a name that is listed twice from being registered twice, which a deferred
     * register refuses.
     */
    val EVENTS: Map<String, RegistryObject<SoundEvent>> =
        (listOf("frv_hmg_fire", "frv_supply_refill", "frv_supply_fire") + FrvGunReload.soundsByTick.values.flatten())
            .distinct()
            .associateWith { name -> SOUNDS.register(name) { SoundEvent.m_262824_(ResourceLocation(SbwHelldiver.MOD_ID, name)) } }
}
