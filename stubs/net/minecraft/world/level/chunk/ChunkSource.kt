// Stand-in for Minecraft 1.20.1: every chunk counts as loaded unless marked unloaded.
package net.minecraft.world.level.chunk

class LevelChunk(val x: Int, val z: Int)

class ChunkSource {
    val unloaded = mutableSetOf<Pair<Int, Int>>()

    /** getChunkNow */
    fun m_7131_(x: Int, z: Int) = if (x to z in unloaded) null else LevelChunk(x, z)
}
