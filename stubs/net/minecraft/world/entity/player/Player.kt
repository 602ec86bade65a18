// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player): players with game mode flags,
// an inventory and item dropping.
package net.minecraft.world.entity.player

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

open class Player(level: Level) : LivingEntity(EntityType.PLAYER, level) {
    var creative = false
    var spectator = false
    var localPlayer = false
    private val inventory = Inventory()

    /** Forge's reach for hitting entities. */
    val entityReach get() = 3.0

    fun m_7500_() = creative
    override fun m_5833_() = spectator
    fun m_7578_() = localPlayer
    fun m_150109_() = inventory
    override fun m_20192_() = 1.62f
    override fun m_7431_() = listOf(Pose.STANDING, Pose.CROUCHING, Pose.SWIMMING)
    override fun poseHeight(pose: Pose) = when (pose) {
        Pose.STANDING -> 1.8f
        Pose.CROUCHING -> 1.5f
        Pose.SWIMMING -> 0.6f
    }

    /** drop: throws the stack into the world at the player's feet. */
    fun m_36176_(stack: ItemStack, traceItem: Boolean): ItemEntity {
        val item = ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack)
        m_9236_().m_7967_(item)
        return item
    }
}

class Inventory {
    val items = Array(36) { ItemStack.f_41583_ }

    /** add: merges into matching stacks, then empty slots; false when some is left over. */
    fun m_36054_(stack: ItemStack): Boolean {
        for (i in items.indices) {
            if (stack.m_41619_()) break
            val slot = items[i]
            if (slot.m_41619_()) {
                items[i] = ItemStack(stack.m_41720_(), stack.m_41613_())
                stack.m_41764_(0)
            } else if (slot.m_41720_() === stack.m_41720_()) {
                val moved = minOf(stack.m_41613_(), slot.m_41741_() - slot.m_41613_())
                slot.m_41764_(slot.m_41613_() + moved)
                stack.m_41764_(stack.m_41613_() - moved)
            }
        }
        return stack.m_41619_()
    }

    /** countItem */
    fun m_18947_(item: Item) = items.filter { it.m_41720_() === item }.sumOf { it.m_41613_() }
}
