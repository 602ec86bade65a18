// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity): entities with position, rotation,
// motion, riding, block collision, damage and saving; no rendering and no network.
package net.minecraft.world.entity

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.Mth
import net.minecraft.util.RandomSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

enum class MoverType { SELF, PLAYER }

enum class Pose { STANDING, CROUCHING, SWIMMING }

enum class MobCategory { MONSTER, CREATURE, MISC }

class EntityType<T : Entity>(
    private val factory: EntityFactory<T>?,
    val category: MobCategory,
    val width: Float,
    val height: Float,
) {
    fun interface EntityFactory<T : Entity> {
        fun create(type: EntityType<T>, level: Level): T
    }

    fun m_20615_(level: Level): T? = factory?.create(this, level)

    class Builder<T : Entity> private constructor(private val factory: EntityFactory<T>?, private val category: MobCategory) {
        private var width = 0.6f
        private var height = 1.8f

        fun m_20699_(width: Float, height: Float) = apply { this.width = width; this.height = height }
        fun m_20712_(name: String) = EntityType(factory, category, width, height)

        companion object {
            @JvmStatic fun <T : Entity> m_20704_(factory: EntityFactory<T>, category: MobCategory) = Builder(factory, category)
        }
    }

    companion object {
        @JvmField val PLAYER = EntityType<Player>(null, MobCategory.MISC, 0.6f, 1.8f)
        @JvmField val ITEM = EntityType<Entity>(null, MobCategory.MISC, 0.25f, 0.25f)
        @JvmField val ZOMBIE = EntityType({ t, l -> net.minecraft.world.entity.monster.Monster(t, l) }, MobCategory.MONSTER, 0.6f, 1.95f)
        @JvmField val PIG = EntityType({ t, l -> Mob(t, l) }, MobCategory.CREATURE, 0.9f, 0.9f)
    }
}

abstract class Entity(private val type: EntityType<*>, private val level: Level) {
    fun interface MoveFunction {
        fun accept(entity: Entity, x: Double, y: Double, z: Double)
    }

    @JvmField val f_19804_ = SynchedEntityData()
    @JvmField val f_19796_: RandomSource = RandomSource.m_216327_()
    @JvmField var f_19797_ = 0
    @JvmField var f_19854_ = 0.0
    @JvmField var f_19855_ = 0.0
    @JvmField var f_19856_ = 0.0
    @JvmField var f_19859_ = 0f
    @JvmField var f_19860_ = 0f
    @JvmField var f_19862_ = false
    @JvmField var f_185931_ = false
    @JvmField var f_201939_ = false
    private val id = nextId++
    private var position = Vec3.f_82478_
    private var box = AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    private var yRot = 0f
    private var xRot = 0f
    private var motion = Vec3.f_82478_
    private var onGround = false
    private var pose = Pose.STANDING
    private var fireTicks = 0
    private var walked = 0.0
    var invulnerable = false
    var isRemoved = false
        private set
    private val passengers = ArrayList<Entity>()
    private var vehicle: Entity? = null

    init {
        m_6034_(0.0, 0.0, 0.0)
        m_8097_()
    }

    fun m_19879_() = id
    fun m_6095_() = type
    fun m_9236_() = level
    fun m_20182_() = position
    fun m_20185_() = position.f_82479_
    fun m_20186_() = position.f_82480_
    fun m_20189_() = position.f_82481_
    open fun m_20192_() = type.height * 0.85f
    fun m_20188_() = m_20186_() + m_20192_()
    fun m_146892_() = Vec3(m_20185_(), m_20188_(), m_20189_())
    fun m_6034_(x: Double, y: Double, z: Double) {
        position = Vec3(x, y, z)
        val w = type.width / 2.0
        box = AABB(x - w, y, z - w, x + w, y + type.height, z + w)
    }
    fun m_146884_(v: Vec3) = m_6034_(v.f_82479_, v.f_82480_, v.f_82481_)
    fun m_20184_() = motion
    fun m_20256_(v: Vec3) { motion = v }
    fun m_20191_() = box
    fun m_20238_(v: Vec3) = position.m_82557_(v)
    fun m_146908_() = yRot
    fun m_146922_(f: Float) { yRot = f }
    fun m_146909_() = xRot
    fun m_146926_(f: Float) { xRot = f }
    open fun m_5675_(partial: Float) = if (partial == 1f) yRot else Mth.m_14179_(partial, f_19859_, yRot)
    open fun m_5686_(partial: Float) = if (partial == 1f) xRot else Mth.m_14179_(partial, f_19860_, xRot)
    fun m_20252_(partial: Float) = Vec3.m_82498_(m_5686_(partial), m_5675_(partial))
    fun m_20154_() = m_20252_(1f)
    fun m_20096_() = onGround
    fun m_6853_(value: Boolean) { onGround = value }
    fun m_20069_() = !level.m_6425_(BlockPos.m_274446_(position)).m_76178_()
    fun m_20124_(p: Pose) { pose = p }
    fun m_20089_() = pose
    fun m_20254_(seconds: Int) { fireTicks = maxOf(fireTicks, seconds * 20) }
    fun m_6060_() = fireTicks > 0

    fun m_20197_(): List<Entity> = passengers
    fun m_20202_() = vehicle
    fun m_20160_() = passengers.isNotEmpty()
    fun m_20363_(e: Entity) = e in passengers

    /** startRiding */
    open fun m_20329_(target: Entity): Boolean {
        // This refuses while already riding; Minecraft's startRiding first leaves the old vehicle,
        // and also checks canRide and vehicle chains.
        if (target === this || vehicle != null || !target.canAddPassenger(this)) return false
        vehicle = target
        target.m_20348_(this)
        return true
    }

    /** stopRiding */
    open fun m_8127_() {
        val old = vehicle ?: return
        vehicle = null
        old.m_20351_(this)
    }

    protected open fun canAddPassenger(passenger: Entity) = true
    /** addPassenger */
    protected open fun m_20348_(passenger: Entity) { passengers += passenger }
    /** removePassenger */
    protected open fun m_20351_(passenger: Entity) { passengers -= passenger }
    /** getDismountLocationForPassenger */
    open fun m_7688_(passenger: LivingEntity) = Vec3(m_20185_(), box.f_82292_, m_20189_())

    open fun m_19956_(entity: Entity, callback: MoveFunction) {
        callback.accept(entity, m_20185_(), m_20186_() + type.height * 0.75, m_20189_())
    }

    open fun m_7340_(entity: Entity) {}
    open fun m_6096_(player: Player, hand: InteractionHand) = InteractionResult.PASS
    open fun m_7111_(player: Player, pos: Vec3, hand: InteractionHand) = InteractionResult.PASS
    protected open fun m_8097_() {}
    protected open fun m_7380_(tag: CompoundTag) {}
    protected open fun m_7378_(tag: CompoundTag) {}
    protected open fun m_7355_(pos: BlockPos, state: BlockState) {
        // This always plays the stone step; Minecraft plays the step sound of the stepped-on
        // block's sound type.
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.STONE_STEP, SoundSource.NEUTRAL, 0.15f, 1f)
    }

    /** saveWithoutId */
    fun m_20240_(tag: CompoundTag): CompoundTag {
        // Keys here are X, Y, Z, YRot and XRot; Minecraft saves Pos and Rotation lists plus
        // Motion, Fire, UUID and more, so tags from either do not load in the other.
        tag.m_128347_("X", m_20185_())
        tag.m_128347_("Y", m_20186_())
        tag.m_128347_("Z", m_20189_())
        tag.m_128350_("YRot", yRot)
        tag.m_128350_("XRot", xRot)
        m_7380_(tag)
        return tag
    }

    /** load */
    fun m_20258_(tag: CompoundTag) {
        m_6034_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"))
        yRot = tag.m_128457_("YRot")
        xRot = tag.m_128457_("XRot")
        m_7378_(tag)
    }

    /** Called by the level before each tick. */
    fun setOldPosAndRot() {
        f_19854_ = m_20185_()
        f_19855_ = m_20186_()
        f_19856_ = m_20189_()
        f_19859_ = yRot
        f_19860_ = xRot
    }

    fun m_8119_() = m_6075_()

    open fun m_6075_() {
        if (fireTicks > 0 && fireTicks-- % 20 == 0) m_6469_(DamageSource(DamageTypes.ON_FIRE, null), 1f)
    }

    /**
     * This ignores the source; in Minecraft, invulnerability does not stop creative players or
     * damage types that bypass it.
     */
    open fun m_6673_(source: DamageSource) = isRemoved || invulnerable
    open fun m_6469_(source: DamageSource, amount: Float) = false
    open fun m_6074_() = m_146870_()
    open fun m_6084_() = !isRemoved
    open fun m_5833_() = false

    /** discard: leaves its vehicle and drops its passengers. */
    fun m_146870_() {
        isRemoved = true
        m_8127_()
        passengers.toList().forEach { it.m_8127_() }
    }

    /**
     * Moves against the level's solid blocks one axis at a time (y, then x, then z) and records
     * which way it was stopped.
     */
    open fun m_6478_(type: MoverType, movement: Vec3) {
        // This collides with blocks only, with no step-up and a fixed y, x, z order; Minecraft
        // also collides with entities and the world border, and moves along z before x when the z
        // motion is larger.
        val blocks = level.blockBoxes(box.expandTowards(movement))
        val wanted = doubleArrayOf(movement.f_82479_, movement.f_82480_, movement.f_82481_)
        val done = DoubleArray(3)
        var moved = box
        for (axis in intArrayOf(1, 0, 2)) {
            var d = wanted[axis]
            for (b in blocks) d = moved.clipAxis(b, axis, d)
            done[axis] = d
            moved = moved.m_82383_(Vec3(if (axis == 0) d else 0.0, if (axis == 1) d else 0.0, if (axis == 2) d else 0.0))
        }
        m_6034_(m_20185_() + done[0], m_20186_() + done[1], m_20189_() + done[2])
        val blockedX = done[0] != wanted[0]
        val blockedZ = done[2] != wanted[2]
        f_19862_ = blockedX || blockedZ
        val blocked = Vec3(wanted[0] - done[0], 0.0, wanted[2] - done[2])
        // A graze: less than a tenth of the horizontal motion was stopped.
        f_185931_ = f_19862_ && blocked.m_165925_() < movement.m_165925_() * 0.01
        f_201939_ = done[1] != wanted[1] && wanted[1] < 0.0
        onGround = f_201939_
        motion = Vec3(if (blockedX) 0.0 else motion.f_82479_, if (done[1] != wanted[1]) 0.0 else motion.f_82480_, if (blockedZ) 0.0 else motion.f_82481_)
        if (onGround) {
            walked += Vec3(done[0], 0.0, done[2]).m_165924_()
            if (walked > 1.0) {
                walked = 0.0
                val below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_())
                m_7355_(below, level.m_8055_(below))
            }
        }
    }

    private fun AABB.expandTowards(v: Vec3) = AABB(
        f_82288_ + minOf(0.0, v.f_82479_), f_82289_ + minOf(0.0, v.f_82480_), f_82290_ + minOf(0.0, v.f_82481_),
        f_82291_ + maxOf(0.0, v.f_82479_), f_82292_ + maxOf(0.0, v.f_82480_), f_82293_ + maxOf(0.0, v.f_82481_),
    )

    private fun AABB.clipAxis(other: AABB, axis: Int, d: Double): Double {
        val min = doubleArrayOf(f_82288_, f_82289_, f_82290_)
        val max = doubleArrayOf(f_82291_, f_82292_, f_82293_)
        val oMin = doubleArrayOf(other.f_82288_, other.f_82289_, other.f_82290_)
        val oMax = doubleArrayOf(other.f_82291_, other.f_82292_, other.f_82293_)
        for (i in 0..2) if (i != axis && (max[i] <= oMin[i] + 1e-7 || min[i] >= oMax[i] - 1e-7)) return d
        if (d > 0 && max[axis] <= oMin[axis] + 1e-7) return minOf(d, oMin[axis] - max[axis])
        if (d < 0 && min[axis] >= oMax[axis] - 1e-7) return maxOf(d, oMax[axis] - min[axis])
        return d
    }

    companion object {
        private var nextId = 1
    }
}
