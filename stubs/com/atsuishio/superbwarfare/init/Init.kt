// Stand-in for Superb Warfare's registries: its custom explosion damage type and its sounds.
package com.atsuishio.superbwarfare.init

import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.tags.DamageTypeTags
import net.minecraftforge.registries.RegistryObject

object ModDamageTypes {
    @JvmField val CUSTOM_EXPLOSION = ResourceKey<net.minecraft.world.damagesource.DamageType>(ResourceLocation("superbwarfare", "custom_explosion"))

    init {
        // Code adds this tag member when this object first loads; Minecraft fills tags from data
        // packs instead.
        DamageTypeTags.f_268415_.values += CUSTOM_EXPLOSION
    }
}

object ModSounds {
    private fun sound(name: String) = ResourceLocation("superbwarfare", name).let { RegistryObject(it, SoundEvent(it)) }

    @JvmField val INDICATION_VEHICLE = sound("indication_vehicle")
    @JvmField val VEHICLE_HORN = sound("vehicle_horn")
}
