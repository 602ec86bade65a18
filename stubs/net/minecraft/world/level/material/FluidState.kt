// Stand-in for Minecraft 1.20.1: whether a block holds fluid.
package net.minecraft.world.level.material

class FluidState(private val empty: Boolean) {
    fun m_76178_() = empty
}
