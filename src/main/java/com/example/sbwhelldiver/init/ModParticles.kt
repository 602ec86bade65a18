/*
 * Holds the mod's particle register, which SbwHelldiver hands to the mod bus, with one simple
 * particle type for spent casings that exists once registration has run.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.SbwHelldiver
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.SimpleParticleType
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries

object ModParticles {
    val PARTICLES: DeferredRegister<ParticleOptions> = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, SbwHelldiver.MOD_ID)

    /** Spent casing thrown from the mounted gun. */
    val MACHINE_GUN_CASING = PARTICLES.register("machine_gun_casing") { SimpleParticleType(false) }
}
