// Stand-in for Minecraft 1.20.1: checks for getting off a vehicle against the block grid.
package net.minecraft.world.entity.vehicle

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

object DismountHelper {
    /** A floor counts when it exists and is lower than a full block above the cell. */
    @JvmStatic fun m_38439_(height: Double) = !height.isInfinite() && height < 1.0

    /** canDismountTo: the pose's box at the spot is free of blocks and inside the world border. */
    @JvmStatic fun m_150279_(level: Level, at: Vec3, entity: LivingEntity, pose: Pose): Boolean {
        val box = entity.m_21270_(pose).m_82383_(at).m_82377_(-1e-5, -1e-5, -1e-5)
        return level.m_6857_().m_61935_(box) && level.blockBoxes(box).none { it.intersects(box) }
    }
}
