// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item): items and counted stacks.
package net.minecraft.world.item

open class Item(val properties: Properties) {
    class Properties {
        var maxStackSize = 64
            private set

        fun m_41487_(size: Int) = apply { maxStackSize = size }
    }
}

class ItemStack(private val item: Item?, private var count: Int = 1) {
    /**
     * An empty stack gives null here; Minecraft's getItem gives Items.AIR for empty stacks.
     */
    fun m_41720_() = item
    fun m_41613_() = if (item == null) 0 else count
    fun m_41764_(value: Int) { count = value }
    fun m_41619_() = m_41613_() <= 0
    fun m_41741_() = item?.properties?.maxStackSize ?: 64

    companion object {
        @JvmField val f_41583_ = ItemStack(null, 0)
    }
}
