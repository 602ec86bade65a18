// Stand-in for Minecraft 1.20.1: an item stack lying in the world.
package net.minecraft.world.entity.item

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

class ItemEntity(level: Level, x: Double, y: Double, z: Double, private val stack: ItemStack) : Entity(EntityType.ITEM, level) {
    init {
        m_6034_(x, y, z)
    }

    fun m_32055_() = stack
}
