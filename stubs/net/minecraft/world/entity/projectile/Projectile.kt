// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.projectile): an owned, launched entity.
package net.minecraft.world.entity.projectile

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

abstract class Projectile(type: EntityType<*>, level: Level) : Entity(type, level) {
    private var owner: Entity? = null

    fun m_5602_(entity: Entity?) { owner = entity }
    fun m_19749_() = owner

    /** Motion along the normalised direction times velocity, spread by a gaussian scaled by inaccuracy. */
    open fun m_6686_(x: Double, y: Double, z: Double, velocity: Float, inaccuracy: Float) {
        val r = m_9236_().f_46441_
        val spread = 0.0075 * inaccuracy
        val motion = Vec3(x, y, z).m_82541_()
            .m_82520_(r.m_188583_() * spread, r.m_188583_() * spread, r.m_188583_() * spread)
            .m_82490_(velocity.toDouble())
        m_20256_(motion)
        m_146922_(Math.toDegrees(kotlin.math.atan2(-motion.f_82479_, motion.f_82481_)).toFloat())
        m_146926_(Math.toDegrees(kotlin.math.atan2(-motion.f_82480_, motion.m_165924_())).toFloat())
    }
}
