// Stand-in for Minecraft 1.20.1 (net.minecraft.sounds): sound events and categories; nothing is heard.
package net.minecraft.sounds

import net.minecraft.resources.ResourceLocation

data class SoundEvent(val location: ResourceLocation) {
    companion object {
        @JvmStatic fun m_262824_(location: ResourceLocation) = SoundEvent(location)
    }
}

enum class SoundSource { NEUTRAL, PLAYERS }

object SoundEvents {
    /** Generic explosion. */
    @JvmField val f_11937_ = SoundEvent(ResourceLocation("minecraft", "entity.generic.explode"))
    /** Item pickup. */
    @JvmField val f_12019_ = SoundEvent(ResourceLocation("minecraft", "entity.item.pickup"))
    @JvmField val STONE_STEP = SoundEvent(ResourceLocation("minecraft", "block.stone.step"))
}
