// Stand-in for Minecraft 1.20.1: a square border centred on the origin.
package net.minecraft.world.level.border

import net.minecraft.world.phys.AABB

class WorldBorder {
    var halfSize = 2.9999984E7

    fun m_61935_(box: AABB) = box.f_82291_ > -halfSize && box.f_82288_ < halfSize &&
        box.f_82293_ > -halfSize && box.f_82290_ < halfSize
}
