// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles): a particle type is only a name holder.
package net.minecraft.core.particles

interface ParticleOptions

open class SimpleParticleType(val alwaysShow: Boolean) : ParticleOptions

object ParticleTypes {
    /** Flame. */
    @JvmField val f_123744_ = SimpleParticleType(false)
}
