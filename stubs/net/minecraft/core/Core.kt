// Stand-in for Minecraft 1.20.1 (net.minecraft.core): block positions, sections and holders.
package net.minecraft.core

import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3

data class BlockPos(val x: Int, val y: Int, val z: Int) {
    fun m_123342_() = y
    fun m_7495_() = BlockPos(x, y - 1, z)

    companion object {
        @JvmStatic fun m_274561_(x: Double, y: Double, z: Double) = BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z))
        @JvmStatic fun m_274446_(v: Vec3) = m_274561_(v.f_82479_, v.f_82480_, v.f_82481_)
    }
}

object SectionPos {
    @JvmStatic fun m_175552_(d: Double) = Mth.m_14107_(d) shr 4
}

class Holder<T>(val value: T) {
    companion object {
        @JvmStatic fun <T> m_205709_(value: T) = Holder(value)
    }
}
