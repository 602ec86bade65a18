// Stand-in for Minecraft 1.20.1 (net.minecraft.tags): tags hold their members directly.
package net.minecraft.tags

import net.minecraft.resources.ResourceKey
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.damagesource.DamageTypes

class TagKey<T>(val values: MutableSet<ResourceKey<T>>)

object DamageTypeTags {
    @JvmField val f_268415_ = TagKey(mutableSetOf(DamageTypes.EXPLOSION))
}
