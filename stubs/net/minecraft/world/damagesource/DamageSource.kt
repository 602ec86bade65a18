// Stand-in for Minecraft 1.20.1 (net.minecraft.world.damagesource): damage types by key, sources with
// direct and causing entity.
package net.minecraft.world.damagesource

import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.Entity

class DamageType

object DamageTypes {
    private fun key(path: String) = ResourceKey<DamageType>(ResourceLocation("minecraft", path))

    @JvmField val EXPLOSION = key("explosion")
    @JvmField val IN_FIRE = key("in_fire")
    @JvmField val ON_FIRE = key("on_fire")
    @JvmField val PLAYER_ATTACK = key("player")
    @JvmField val MOB_PROJECTILE = key("mob_projectile")
}

class DamageSource(val type: ResourceKey<DamageType>, private val direct: Entity?, private val causing: Entity?) {
    constructor(type: ResourceKey<DamageType>, entity: Entity?) : this(type, entity, entity)

    fun m_7640_() = direct
    fun m_7639_() = causing
    fun m_269533_(tag: TagKey<DamageType>) = type in tag.values
    fun m_276093_(key: ResourceKey<DamageType>) = type == key
}
