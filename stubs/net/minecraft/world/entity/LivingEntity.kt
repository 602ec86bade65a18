// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity): living entities and mobs with
// health, held item, item use and dismount poses.
package net.minecraft.world.entity

import net.minecraft.world.InteractionHand
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB

abstract class LivingEntity(type: EntityType<*>, level: Level) : Entity(type, level) {
    @JvmField var f_20883_ = 0f
    @JvmField var f_20885_ = 0f
    private var health = 20f
    private var mainHand = ItemStack.f_41583_
    private var usingItem = false
    var lastHurtBy: DamageSource? = null
        private set

    fun m_21223_() = health
    /**
     * Health is capped at 20 here; Minecraft clamps it to the max health attribute.
     */
    fun m_21153_(value: Float) { health = value.coerceIn(0f, 20f) }
    fun m_21205_() = mainHand
    /**
     * Off-hand items are dropped here; Minecraft stores them.
     */
    fun m_21008_(hand: InteractionHand, stack: ItemStack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack }
    fun m_6117_() = usingItem
    fun m_6672_(hand: InteractionHand) { usingItem = true }
    fun m_5810_() { usingItem = false }
    open fun m_7431_() = listOf(Pose.STANDING)
    protected open fun poseHeight(pose: Pose) = m_6095_().height
    fun m_21270_(pose: Pose): AABB {
        val w = m_6095_().width / 2.0
        return AABB(-w, 0.0, -w, w, poseHeight(pose).toDouble(), w)
    }

    override fun m_6084_() = super.m_6084_() && health > 0f

    /** Lowers health; at zero the entity dies and is removed. */
    override fun m_6469_(source: DamageSource, amount: Float): Boolean {
        if (m_9236_().f_46443_ || m_6673_(source) || !m_6084_()) return false
        lastHurtBy = source
        health = (health - amount).coerceAtLeast(0f)
        // Removal happens at once here; Minecraft first plays a death animation.
        if (health <= 0f) m_146870_()
        return true
    }

    override fun m_6074_() {
        health = 0f
        m_146870_()
    }

    /** Dismounting puts the entity where its vehicle says, found before it leaves the seat. */
    override fun m_8127_() {
        val at = m_20202_()?.m_7688_(this)
        super.m_8127_()
        if (at != null) m_146884_(at)
    }
}

open class Mob(type: EntityType<*>, level: Level) : LivingEntity(type, level) {
    private var target: LivingEntity? = null

    fun m_5448_() = target
    fun m_6710_(value: LivingEntity?) { target = value }
}
