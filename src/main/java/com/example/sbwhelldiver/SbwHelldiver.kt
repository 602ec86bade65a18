/*
 * The mod's entry point: the loader constructs it, and it hands every registry of the mod to the
 * mod event bus so they fill when registration runs.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.init.ModSounds
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext

@Mod(SbwHelldiver.MOD_ID)
class SbwHelldiver {
    init {
        val bus = FMLJavaModLoadingContext.get().modEventBus
        ModEntities.ENTITIES.register(bus)
        ModItems.ITEMS.register(bus)
        ModParticles.PARTICLES.register(bus)
        ModSounds.SOUNDS.register(bus)
    }

    companion object {
        const val MOD_ID = "sbwhelldiver"
    }
}
