// Stand-in for Minecraft 1.20.1: a block is full and solid, soft (a plant or snow layer), or water.
package net.minecraft.world.level.block.state

class BlockState private constructor(val name: String, val solid: Boolean, val fluid: Boolean) {
    override fun toString() = name

    companion object {
        @JvmField val AIR = BlockState("air", false, false)
        @JvmField val STONE = BlockState("stone", true, false)
        @JvmField val GRASS = BlockState("grass", false, false)
        @JvmField val WATER = BlockState("water", false, true)
    }
}
