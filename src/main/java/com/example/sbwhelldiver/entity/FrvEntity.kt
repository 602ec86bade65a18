/*
 * Implements a four-wheeled crewed vehicle entity with three variants chosen by entity type: a
 * mounted machine gun, a flamer, and a supply version with a roof turret and ammunition cases. The
 * server tick turns gunner input into gun angles, recoil, reloads, flame jets or automatic turret
 * fire, and stores the results in synced entity data. The client tick copies that data into
 * previous/current pairs for interpolated rendering and runs the cosmetic suspension and wheel
 * spin. Tire health is synced too: aimed hits and collisions drain it, and flat tires lower and
 * tilt the chassis, shrink the tire hitboxes and add slip to movement. Side passengers can lean
 * out of windows to aim held guns, using per-seat arrays shared by the lean, camera and view-limit
 * code.
 */
package com.example.sbwhelldiver.entity

import com.atsuishio.superbwarfare.config.server.VehicleConfig
import com.atsuishio.superbwarfare.data.gun.GunData
import com.atsuishio.superbwarfare.data.gun.GunProp
import com.atsuishio.superbwarfare.data.gun.ShootParameters
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity
import com.atsuishio.superbwarfare.init.ModDamageTypes
import com.atsuishio.superbwarfare.init.ModSounds
import com.atsuishio.superbwarfare.item.gun.GunItem
import com.atsuishio.superbwarfare.network.message.receive.ClientIndicatorMessage
import com.atsuishio.superbwarfare.tools.MinecraftUtil
import com.atsuishio.superbwarfare.tools.OBB
import com.example.sbwhelldiver.asset.FrvGunReload
import com.example.sbwhelldiver.compat.TaczShieldAim
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.survival.ResupplyAmmo
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.SectionPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.game.ClientboundSoundPacket
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.vehicle.DismountHelper
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec2
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.api.distmarker.OnlyIn
import net.minecraftforge.fml.ModList
import org.joml.Matrix4d
import org.joml.Quaterniond
import org.joml.Quaternionf
import org.joml.Vector3d
import org.joml.Vector3f
import java.util.UUID
import java.util.function.Function
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Fast Response Vehicle with a crewed mounted gun, in gun, flamer and supply variants. */
class FrvEntity(type: EntityType<*>, level: Level) : VehicleEntity(type, level) {
    /**
     * Each wheel carries a side letter, a front flag and a lateral hub offset. Front hubs sit
     * 1.704 forward and rear hubs 1.648 back. The transform string, for example FrvTireLEFT_FRONT,
     * is how hitbox entries are matched back to a wheel.
     */
    enum class Wheel(val side: String, val front: Boolean, val x: Double) {
        LEFT_FRONT("l", true, 1.184),
        RIGHT_FRONT("r", true, -1.184),
        LEFT_REAR("l", false, 1.184),
        RIGHT_REAR("r", false, -1.184);

        val z = if (front) 1.704 else -1.648
        val axle = if (front) "front" else "rear"
        val arm = if (front) "f" else "b"
        val hubOffset = Vec3(x, 0.0, z)
        val transform = "FrvTire$name"

        companion object {
            /**
             * Transform names differ for every entry, so associateBy loses no wheel.
             */
            private val byTransform = entries.associateBy { it.transform }

            /**
             * Returns null for a null or unmatched transform, which callers treat as "not a tire".
             */
            fun forTransform(transform: String?): Wheel? = transform?.let(byTransform::get)
        }
    }

    /**
     * Damped follower used for tire drop, wheel travel and body heave. It keeps the prior position
     * so rendering can blend between ticks.
     */
    private class Spring {
        var previous = 0f
        var position = 0f
        private var speed = 0f

        fun update(target: Float, travel: Float) {
            previous = position
            // Velocity gains 0.32 of the error and is then damped by 0.66. From rest toward 0.249,
            // speed is 0.249*0.32*0.66 ≈ 0.053, then (0.053 + 0.196*0.32)*0.66 ≈ 0.076, so
            // position runs 0.053, 0.129, and so on, clamped to ±travel.
            speed = (speed + (target - position) * 0.32f) * 0.66f
            position = (position + speed).coerceIn(-travel, travel)
        }

        /**
         * Snaps straight to the target with zero speed, so a tire loaded as flat is already
         * settled instead of sinking over the first ticks.
         */
        fun reset(target: Float) {
            previous = target
            position = target
            speed = 0f
        }

        /**
         * Linear blend from the last position to the current one by the partial tick.
         */
        fun sample(partial: Float) = Mth.m_14179_(partial, previous, position)
    }

    val isFlamer: Boolean
        get() = m_6095_() === ModEntities.FRV_FLAMER.get()
    /**
     * The flamer's gunner uses seat 2, which leaves seat 1 as its only window seat. The other
     * variants put the gunner in seat 4, leaving seats 1 to 3.
     */
    private val gunnerSeatIndex get() = if (isFlamer) 2 else GUNNER_SEAT
    /**
     * Upper bound of the shared GUN_AMMO counter: fuel units for the flamer, turret rounds for the
     * supply variant, one belt otherwise.
     */
    private val ammoCapacity get() = if (isFlamer) FUEL_CAPACITY else if (isSupply) SUPPLY_CAPACITY else BELT_CAPACITY

    /**
     * Per-seat window state, indexed by seat number: previous and current lean for interpolation,
     * the fraction of lean retracted this tick, the entity id the lean belongs to, and the player
     * asking to aim. The window code only touches indices from 1 up to the gunner seat.
     */
    private val previousWindowLean = FloatArray(4)
    private val windowLean = FloatArray(4)
    private val windowReturn = FloatArray(4)
    private val windowRider = IntArray(4) { -1 }
    private val windowAimRider = arrayOfNulls<Player>(4)
    /**
     * Per-wheel springs: ground-following travel, updated only on the client, and the sink of a
     * flat tire, updated every tick on both sides.
     */
    private val wheelTravel = Array(Wheel.entries.size) { Spring() }
    private val tireDrop = Array(Wheel.entries.size) { Spring() }
    /**
     * Non-null only during a hurt call that hit a tire, so onHurt can route that damage into the
     * tire.
     */
    private var struckWheel: Wheel? = null
    /**
     * Velocity captured at the start of the tick, before the base tick changes it. The flat-tire
     * move logic uses its forward part as the momentum the chassis had.
     */
    private var incomingVelocity: Vec3 = Vec3.f_82478_
    private val bodyTravel = Spring()
    private var previousSteering = 0f
    private var steering = 0f
    /**
     * Last position and yaw seen by tickWheelSpin, used to measure how far each hub rolled.
     */
    private var lastWheelPosition: Vec3? = null
    private var lastWheelYaw = 0f
    private val previousWheelAngle = FloatArray(Wheel.entries.size)
    private val wheelAngle = FloatArray(Wheel.entries.size)
    /**
     * Grounded state and vertical speed from the previous client tick, used to detect a landing
     * and size the body dip.
     */
    private var wasGrounded = false
    private var lastVerticalSpeed = 0.0

    /**
     * Latest gunner aim request and the game time it arrived. tickGun drops it after 5 ticks
     * without input, which sends the gun back to centre.
     */
    private var gunnerRequest: Player? = null
    private var lastGunInput = -100L
    private var requestedAim: Vec2 = Vec2.f_82462_

    /**
     * One GunData instance for the mounted gun, built from its item on first use and reused.
     * getGunData rewrites its ammo from synced GUN_AMMO before handing it out.
     */
    private val mountedGunData by lazy { GunData.from(ItemStack(ModItems.FRV_MOUNTED_HMG.get())) }
    /**
     * Pending trigger request; tickGun discards it when it is more than 4 ticks old or when the
     * gunner changed.
     */
    private var fireRequester: Player? = null
    private var lastFireRequest = -100L
    private var wantsOptic = false
    /**
     * Client-only interpolation pairs, copied from synced data once per client tick.
     */
    private var previousGunAngles: Vec2 = Vec2.f_82462_
    private var currentGunAngles: Vec2 = Vec2.f_82462_
    private var previousGunRecoil: Vec2 = Vec2.f_82462_
    private var currentGunRecoil: Vec2 = Vec2.f_82462_
    /**
     * Fractional game time from which the next shot may fire. Keeping the fraction lets cadences
     * that are not whole ticks apart, such as 450 rpm (2.667 ticks), hold their average rate.
     */
    private var nextShot = 0.0
    /**
     * Set when a creative player starts a reload, so its completion does not consume a spare belt.
     */
    private var freeGunReload = false

    /**
     * Timing state for the flamer's jets, built on first use; tankSpent guards the flamer's
     * destruction so its tank explodes once.
     */
    private val flameClock by lazy { FlameClock() }
    private var tankSpent = false

    /**
     * The engine counts as running whenever a driver sits in seat 0, in addition to the base rule,
     * unless the vehicle is wrecked.
     */
    override fun engineRunning() = !isWreck && (getNthEntity(0) != null || super.engineRunning())

    /**
     * On the server, skips terrain compaction entirely when any chunk column under the hitbox,
     * grown by one block horizontally, is not currently loaded; the base logic only runs once all
     * of them are present.
     */
    override fun terrainCompact(positions: List<Vec3>) {
        val world = m_9236_()
        if (world is ServerLevel) {
            val box = m_20191_().m_82377_(1.0, 0.0, 1.0)
            for (x in SectionPos.m_175552_(box.f_82288_)..SectionPos.m_175552_(box.f_82291_)) {
                for (z in SectionPos.m_175552_(box.f_82290_)..SectionPos.m_175552_(box.f_82293_)) {
                    if (world.m_7726_().m_7131_(x, z) == null) return
                }
            }
        }
        super.terrainCompact(positions)
    }

    /**
     * Reports no energy storage but a maximal energy level, and ignores set and consume calls, so
     * the stored energy never changes.
     */
    override fun getMaxEnergy() = 0
    override fun getEnergy() = Int.MAX_VALUE
    override fun setEnergy(i: Int) = Unit
    override fun consumeEnergy(amount: Int) = Unit
    override fun hasEnergyStorage() = false

    /**
     * Tire health lives in synced data, so both sides see the same flat state.
     */
    fun tireHealth(wheel: Wheel): Float = f_19804_.m_135370_(TIRE_HEALTH[wheel.ordinal])
    fun tireIsFlat(wheel: Wheel) = tireHealth(wheel) <= 0f
    private fun tireDrop(wheel: Wheel, partial: Float) = tireDrop[wheel.ordinal].sample(partial)
    /**
     * Radius left after the tire's drop, as a ratio: 1 for a healthy tire and 1 − 0.249/0.588 ≈
     * 0.577 once fully flat.
     */
    private fun tireRadiusScale(wheel: Wheel, partial: Float) = 1f - tireDrop(wheel, partial) / TIRE_RADIUS

    /**
     * Builds the chassis orientation from interpolated yaw (negated), pitch and roll in degrees.
     */
    fun chassisRotation(partial: Float): Quaternionf = Quaternionf()
        .rotationY(radians(-getYaw(partial)))
        .rotateX(radians(getPitch(partial)))
        .rotateZ(radians(getRoll(partial)))

    /**
     * Mean drop of the four tires. One fully flat tire lowers the body by 0.249/4 ≈ 0.062.
     */
    fun chassisSag(partial: Float): Float {
        val (lf, rf, lr, rr) = Wheel.entries
        return (
            tireDrop(lf, partial) +
                tireDrop(rf, partial) +
                tireDrop(lr, partial) +
                tireDrop(rr, partial)
            ) * 0.25f
    }

    /**
     * Tilt caused by uneven tire drop. Pitch is half the front-minus-rear drop over the 3.352
     * wheelbase, and roll is half the right-minus-left drop over the 2.368 track. A flat left
     * front alone (0.249) gives a pitch of atan2(0.1245, 3.352) ≈ 2.1° and a roll of
     * atan2(−0.1245, 2.368) ≈ −3.0°.
     */
    fun tireChassisRotation(partial: Float): Quaternionf {
        val (lf, rf, lr, rr) = Wheel.entries
        val leftDrop = tireDrop(lf, partial)
        val rightDrop = tireDrop(rf, partial)
        val rearLeftDrop = tireDrop(lr, partial)
        val rearRightDrop = tireDrop(rr, partial)
        val pitch = atan2(
            (leftDrop + rightDrop - rearLeftDrop - rearRightDrop) * 0.5f,
            (lf.z - lr.z).toFloat(),
        )
        val roll = atan2(
            (rightDrop + rearRightDrop - leftDrop - rearLeftDrop) * 0.5f,
            (lf.x - rf.x).toFloat(),
        )
        return Quaternionf()
            .rotationX(pitch)
            .rotateZ(roll)
    }

    /**
     * Height shift that keeps a wheel on the ground under the tilted, sagged chassis. The shared
     * sag is added back, the wheel's own drop is taken away, and the rise or fall of its hub
     * caused by the tilt about the pivot is undone.
     */
    private fun tireTravelCorrection(wheel: Wheel, partial: Float): Float {
        val hub = Vector3f(
            wheel.x.toFloat(),
            (TIRE_HUB_HEIGHT - rotateOffsetHeight).toFloat(),
            wheel.z.toFloat(),
        )
        val tiltedHeight = tireChassisRotation(partial).transform(Vector3f(hub)).y
        return chassisSag(partial) - tireDrop(wheel, partial) + hub.y - tiltedHeight
    }

    /**
     * Applies tire sag and tilt on top of the base transform, rotating about the
     * rotateOffsetHeight pivot. With no sag at all the base matrix is returned untouched, so
     * healthy tires cost nothing extra.
     */
    override fun getVehicleTransform(ticks: Float): Matrix4d {
        val chassis = super.getVehicleTransform(ticks)
        val sag = chassisSag(ticks)
        if (sag == 0f) return chassis
        return chassis.translate(0.0, rotateOffsetHeight.toDouble() - sag.toDouble(), 0.0)
            .rotate(tireChassisRotation(ticks))
            .translate(0.0, -rotateOffsetHeight.toDouble(), 0.0)
    }

    /**
     * The collision transform uses the untilted frame, so flat tires change how the body is drawn
     * and hit, but not the shape that collides with terrain.
     */
    override fun getTransformFromString(string: String?, ticks: Float): Matrix4d {
        if (string == "FrvCollision") return super.getVehicleTransform(ticks)
        return super.getTransformFromString(string, ticks)
    }

    /**
     * The chassis box serves as the collision box; the base result is used only if no FrvChassis
     * entry exists.
     */
    override fun getCollisionOBBInfo() =
        obb.firstOrNull { it.transform == "FrvChassis" } ?: super.getCollisionOBBInfo()

    override fun getCollisionOBB() = collisionOBBInfo?.obb

    /**
     * Re-poses the hitboxes after the base update. The chassis box takes the tilted frame's
     * rotation; tire boxes are also steered, resized and moved. Entries that are neither chassis
     * nor tire keep the base result.
     */
    override fun updateOBB() {
        super.updateOBB()
        val frame = getVehicleTransform(1f)
        val rotation = frame.getNormalizedRotation(Quaterniond())
        for (info in obb) {
            val box = info.obb
            if (info.transform == "FrvChassis") {
                box.updateRotation(rotation)
                continue
            }
            val wheel = Wheel.forTransform(info.transform) ?: continue
            // Only front tires turn with the steering angle.
            box.updateRotation(
                if (wheel.front) Quaterniond(rotation).rotateY(radians(steer(1f)).toDouble()) else rotation,
            )
            val scale = tireRadiusScale(wheel, 1f)
            // Only the radial axes shrink; x keeps the tread width.
            box.setExtents(Vector3d(info.size.f_82479_, info.size.f_82480_ * scale, info.size.f_82481_ * scale))
            // The centre is moved by the same travel correction the renderer uses, so a flat
            // tire's box follows its lowered hub.
            val center = frame.point(info.position.m_82520_(0.0, tireTravelCorrection(wheel, 1f).toDouble(), 0.0))
            box.center.set(center.f_82479_, center.f_82480_, center.f_82481_)
        }
    }

    /**
     * Picks the tire a direct hit struck by casting the hit's path through the hitboxes. Returns
     * null for explosions, indirect sources, misses, or when the nearest box crossed is not a
     * tire, so body panels in front shield the wheels.
     */
    private fun aimedWheel(source: DamageSource): Wheel? {
        if (source.m_269533_(DamageTypeTags.f_268415_) ||
            source.m_276093_(ModDamageTypes.CUSTOM_EXPLOSION)
        ) {
            return null
        }
        val direct = source.m_7640_()
        val start: Vec3
        val end: Vec3
        when (direct) {
            is Projectile -> {
                start = direct.m_20182_()
                val movement = direct.m_20184_()
                // The ray runs from the projectile's position through its next position, extended
                // 0.06 along its motion so a hit at the end of the step still crosses the box.
                end = start.m_82549_(movement).m_82549_(movement.m_82541_().m_82490_(0.06))
            }

            is Player -> {
                start = direct.m_146892_()
                // A melee player traces along their look vector for their full entity reach.
                end = start.m_82549_(direct.m_20252_(1f).m_82490_(direct.entityReach))
            }

            else -> return null
        }
        val from = Vector3d(start.f_82479_, start.f_82480_, start.f_82481_)
        val to = Vector3d(end.f_82479_, end.f_82480_, end.f_82481_)
        var distance = Double.POSITIVE_INFINITY
        var wheel: Wheel? = null
        for (info in obb) {
            // The collision box covers the whole body, so skipping it lets the part boxes decide.
            if (info.part == OBB.Part.COLLISION) continue
            val box = info.obb
            // A ray that starts inside a box counts as a hit at distance zero.
            val hit = if (box.contains(start)) from else box.clip(from, to).orElse(null) ?: continue
            val depth = hit.distanceSquared(from)
            // A hit is kept only when it is nearer than the best so far, so the closest box along
            // the ray wins.
            if (!(depth >= distance)) {
                distance = depth
                wheel = Wheel.forTransform(info.transform)
            }
        }
        return wheel
    }

    /**
     * Routes hits aimed at a healthy tire into that tire. Client calls, wrecks, non-finite or
     * non-positive amounts and invulnerable sources go straight to the base behaviour.
     */
    override fun m_6469_(source: DamageSource, amount: Float): Boolean {
        if (m_9236_().f_46443_ || isWreck || amount.isInfinite() || amount.isNaN() || amount <= 0f ||
            m_6673_(source)
        ) return super.m_6469_(source, amount)
        aimedWheel(source)?.takeIf { !tireIsFlat(it) }?.let { wheel ->
            val before = tireHealth(wheel)
            val previous = struckWheel
            struckWheel = wheel
            return try {
                // Reports success if the base call accepted the damage or the tire lost health,
                // because a tire hit is not applied to the hull through onHurt.
                super.m_6469_(source, amount) || tireHealth(wheel) < before
            } finally {
                // Restores the prior value instead of clearing it, so a nested hurt call during
                // the base call cannot leave a stale wheel behind.
                struckWheel = previous
            }
        }
        return super.m_6469_(source, amount)
    }

    /**
     * When a tire was struck, the damage goes to that tire instead of the base hurt handling. The
     * attacking player still gets the hit sound and the indicator.
     */
    override fun onHurt(amount: Float, attacker: Entity?, send: Boolean) {
        val wheel = struckWheel
        if (!send || wheel == null || amount.isInfinite() || amount.isNaN() || amount <= 0f) {
            super.onHurt(amount, attacker, send)
            return
        }
        damageTire(wheel, amount)
        if (attacker is ServerPlayer) {
            // Volume scales with damage capped at 40: 0.25 at zero, 1.625 at 20 and 3.0 at 40 or
            // more.
            val volume = 0.25f + 2.75f * (amount.coerceAtMost(40f) / 40f)
            attacker.f_8906_.m_9829_(
                ClientboundSoundPacket(
                    Holder.m_205709_(ModSounds.INDICATION_VEHICLE.get()),
                    SoundSource.PLAYERS,
                    attacker.m_20185_(),
                    attacker.m_20188_(),
                    attacker.m_20189_(),
                    volume,
                    0.9f + f_19796_.m_188501_() * 0.1f,
                    f_19796_.m_188505_(),
                ),
            )
            MinecraftUtil.sendPacket(attacker, ClientIndicatorMessage(3, 5))
        }
    }

    /**
     * Drains tire health, clamped at zero. An already flat tire ignores further damage, so the
     * burst sound plays once per tire.
     */
    private fun damageTire(wheel: Wheel, amount: Float) {
        val before = tireHealth(wheel)
        if (before <= 0f) return
        val remaining = (before - amount).coerceAtLeast(0f)
        f_19804_.m_135381_(TIRE_HEALTH[wheel.ordinal], remaining)
        if (remaining == 0f) {
            val vehicleTransform = getVehicleTransform(1f)
            // The burst sound plays at the hub, placed through the current vehicle transform.
            val hubOffset = wheel.hubOffset.m_82520_(0.0, TIRE_HUB_HEIGHT, 0.0)
            val hub = vehicleTransform.point(hubOffset)
            m_9236_().m_6263_(
                null,
                hub.f_82479_,
                hub.f_82480_,
                hub.f_82481_,
                SoundEvents.f_11937_,
                SoundSource.NEUTRAL,
                0.7f,
                0.85f,
            )
        }
    }

    /**
     * Supply variant counters: cases left, and the game time before which no case can be taken.
     */
    val cases get() = f_19804_.m_135370_(CASES)
    val refillAt get() = f_19804_.m_135370_(REFILL_AT)

    private var autoTarget: LivingEntity? = null
    /**
     * Turret fire budget: a shot costs POWER_FULL and each tick adds ROOF_TURRET_CREDIT, capped at
     * POWER_FULL while not aligned.
     */
    private var fireCredit = POWER_FULL

    /**
     * FLAME_STATE stores the enum ordinal; the server writes it after each flame tick.
     */
    val flameState: FlameClock.State get() = FlameClock.State.entries[f_19804_.m_135370_(FLAME_STATE)]

    val gunAmmo get() = f_19804_.m_135370_(GUN_AMMO)
    val gunReserve get() = f_19804_.m_135370_(GUN_RESERVE)
    /**
     * The synced index runs 0 to 2; the public level is 1-based.
     */
    val gunRateLevel: Int get() = f_19804_.m_135370_(GUN_RATE) + 1
    private val gunRate: Int get() = FIRE_RATES[gunRateLevel - 1]
    /**
     * RELOAD_AT holds the game time the reload ends, or −1 when no reload is running.
     */
    val gunReloading: Boolean get() = f_19804_.m_135370_(RELOAD_AT) >= 0L

    val lightsOn: Boolean get() = !isWreck && f_19804_.m_135370_(LIGHTS_ON)

    /**
     * Seconds into the current reload, or −1 when none is running. With D duration ticks and 15
     * left, the result is (D − 15 + partial)/20, clamped to 0..D/20 seconds.
     */
    fun gunReloadTime(partial: Float): Float {
        val until: Long = f_19804_.m_135370_(RELOAD_AT)
        if (until < 0L) return -1f
        return (FrvGunReload.durationTicks - (until - m_9236_().m_46467_()) + partial)
            .coerceIn(0f, FrvGunReload.durationTicks.toFloat()) / 20f
    }

    /**
     * Seconds since the last shot, but only inside the first 0.08 s (1.6 ticks); otherwise −1.
     */
    fun gunFeedTime(partial: Float): Float {
        val shot: Long = f_19804_.m_135370_(LAST_GUN_SHOT)
        if (shot < 0L) return -1f
        val seconds = (m_9236_().m_46467_() - shot + partial) / 20f
        return if (seconds in 0f..<0.08f) seconds else -1f
    }

    /**
     * Records the release time; roofFold measures the fold from it.
     */
    fun beginRoofDeployment() {
        f_19804_.m_135381_(ROOF_RELEASE, m_9236_().m_46467_())
    }

    /**
     * Fold angle, in keyframed degrees, since the roof was released. It holds 16 until 0.625 s and
     * then blends between keyframes; at 0.7 s, t = 0.013/0.062 ≈ 0.21, so the fold is 15.7 → 13.5
     * at 0.21 ≈ 15.24. No release yet also gives 0.
     */
    fun roofFold(partial: Float): Float {
        val start: Long = f_19804_.m_135370_(ROOF_RELEASE)
        if (start < 0L) return 0f
        val seconds = (m_9236_().m_46467_() - start + partial) / 20f
        if (seconds <= ROOF_TIMES.first()) return ROOF_FOLD.first()
        for (i in 1 until ROOF_TIMES.size) if (seconds <= ROOF_TIMES[i]) {
            val t = (seconds - ROOF_TIMES[i - 1]) / (ROOF_TIMES[i] - ROOF_TIMES[i - 1])
            return Mth.m_14179_(t, ROOF_FOLD[i - 1], ROOF_FOLD[i])
        }
        // Beyond the last keyframe at 1 s the roof is fully open.
        return 0f
    }

    /**
     * Arm pitch for a given gun pitch, continuous at both joints: −30 → 10, 30 → 20, 45 → 30 and
     * 60 → 50. The rest of the pitch is taken by the stick in roofTurretMuzzle.
     */
    fun roofArmPitch(pitch: Float) = if (pitch < 0f) {
        -pitch / 3f
    } else if (pitch <= 45f) {
        pitch * (2f / 3f)
    } else {
        30f + (pitch - 45f) * (4f / 3f)
    }

    /**
     * Converts an entity's interpolated look direction into gun yaw and pitch relative to the
     * vehicle, clamped to the gun's limits.
     */
    internal fun gunnerViewAngles(entity: Entity, partial: Float): Vec2 {
        val yaw = Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())
        return localGunAim(EmplacementAimMath.direction(yaw, entity.m_5686_(partial)), partial)
    }

    /**
     * The server reads synced recoil directly; the client blends the pair copied on its last two
     * ticks.
     */
    fun gunRecoil(partial: Float): Vec2 = if (!m_9236_().f_46443_) {
        Vec2(f_19804_.m_135370_(GUN_RECOIL_YAW), f_19804_.m_135370_(GUN_RECOIL_PITCH))
    } else {
        Vec2(
            Mth.m_14179_(partial, previousGunRecoil.f_82470_, currentGunRecoil.f_82470_),
            Mth.m_14179_(partial, previousGunRecoil.f_82471_, currentGunRecoil.f_82471_),
        )
    }

    /**
     * The supply turret wraps its yaw to ±180, so its yaw blends along the shorter arc. The crewed
     * gun is clamped to ±45 and blends linearly.
     */
    private fun gunAimAngles(partial: Float): Vec2 = if (!m_9236_().f_46443_) {
        Vec2(f_19804_.m_135370_(GUN_YAW), f_19804_.m_135370_(GUN_PITCH))
    } else if (isSupply) {
        Vec2(
            Mth.m_14189_(partial, previousGunAngles.f_82470_, currentGunAngles.f_82470_),
            Mth.m_14179_(partial, previousGunAngles.f_82471_, currentGunAngles.f_82471_),
        )
    } else {
        Vec2(
            Mth.m_14179_(partial, previousGunAngles.f_82470_, currentGunAngles.f_82470_),
            Mth.m_14179_(partial, previousGunAngles.f_82471_, currentGunAngles.f_82471_),
        )
    }

    /**
     * Recoil is an offset on top of the aim angles; the two are synced separately so recoil can
     * decay on its own.
     */
    fun gunAngles(partial: Float): Vec2 {
        val aim = gunAimAngles(partial)
        val recoil = gunRecoil(partial)
        return Vec2(aim.f_82470_ + recoil.f_82470_, aim.f_82471_ + recoil.f_82471_)
    }

    /**
     * Frame of the gun's yaw ring: vehicle frame, plus body heave, moved to YAW_PIVOT and turned
     * by −yaw.
     */
    private fun gunYawTransform(partial: Float, yaw: Float): Matrix4d =
        getVehicleTransform(partial).translate(0.0, heave(partial).toDouble(), 0.0)
            .translate(YAW_PIVOT.f_82479_, YAW_PIVOT.f_82480_, YAW_PIVOT.f_82481_)
            .rotateY(-Math.toRadians(yaw.toDouble()))

    /**
     * Adds the pitch joint: steps from the yaw pivot to PITCH_PIVOT and pitches there, so points
     * passed in must be relative to PITCH_PIVOT.
     */
    private fun gunTransform(partial: Float, angles: Vec2 = gunAngles(partial)): Matrix4d =
        gunYawTransform(partial, angles.f_82470_)
            .translate(
                PITCH_PIVOT.f_82479_ - YAW_PIVOT.f_82479_,
                PITCH_PIVOT.f_82480_ - YAW_PIVOT.f_82480_,
                PITCH_PIVOT.f_82481_ - YAW_PIVOT.f_82481_,
            )
            .rotateX(Math.toRadians(angles.f_82471_.toDouble()))

    /**
     * Maps a model-space point through the matrix as a position, so translation applies.
     */
    private fun Matrix4d.point(value: Vec3): Vec3 =
        transformPosition(Vector3d(value.f_82479_, value.f_82480_, value.f_82481_)).let { Vec3(it.x, it.y, it.z) }

    /**
     * Points are given relative to PITCH_PIVOT because gunTransform ends at that pivot; the flamer
     * uses its own nozzle point.
     */
    fun gunMuzzle(partial: Float) = gunTransform(partial)
        .point((if (isFlamer) Vec3(0.0, 2.5, 0.5125) else MUZZLE).m_82546_(PITCH_PIVOT))

    /**
     * Model +z is the bore; translation is ignored for a direction, and the result is normalised.
     */
    fun gunDirection(partial: Float, angles: Vec2 = gunAngles(partial)): Vec3 {
        val local = gunTransform(partial, angles).transformDirection(Vector3d(0.0, 0.0, 1.0))
        return Vec3(local.x, local.y, local.z).m_82541_()
    }

    /**
     * Launch data shared between firing and impact prediction; inheritedVelocity is the chassis
     * motion the round carries.
     */
    private data class GunShot(val muzzle: Vec3, val direction: Vec3, val inheritedVelocity: Vec3)

    /**
     * Solves the launch direction so the round lands where the gunner's sight line meets the
     * world. It corrects for the offset between eye and muzzle, for per-tick gravity and for the
     * chassis velocity the round inherits. A zero muzzle velocity leaves no flight to solve, so
     * the bare bore is used.
     */
    private fun gunShot(player: Player, partial: Float, data: GunData): GunShot {
        val angles = gunAngles(partial)
        val muzzle = gunMuzzle(partial)
        val bore = gunDirection(partial, angles)
        val inheritedVelocity = chassisVelocity()
        val muzzleSpeed = data.get(GunProp.VELOCITY).toFloat().toDouble()
        if (muzzleSpeed <= 1e-6) return GunShot(muzzle, bore, inheritedVelocity)

        // The eye is found with the same angles as the shot, so sight line and bore agree.
        val eye = gunnerEyePosition(partial, player, angles)
        val rangePoint = EmplacementAimTrace.trace(this, eye, bore)
        // Zero the gun no closer than MIN_GUN_ZERO_DEPTH ahead of the muzzle.
        val depth = rangePoint.m_82546_(muzzle).m_82526_(bore).coerceAtLeast(MIN_GUN_ZERO_DEPTH)
        // Target point on the eye's line along the bore: eye plus bore times (muzzle's projection
        // onto the bore plus zero depth).
        val target = eye.m_82549_(bore.m_82490_(muzzle.m_82546_(eye).m_82526_(bore) + depth))
        var relative = target.m_82546_(muzzle)
        val gravity = data.get(GunProp.GRAVITY).toFloat().toDouble()
        // Flight time in ticks, since velocity is in blocks per tick.
        var time = relative.m_82553_() / muzzleSpeed
        // Drop follows per-tick gravity: after n whole ticks plus fraction f it is g·n·((n−1)/2 +
        // f). For t = 2.5 that is g·2·(0.5 + 0.5) = 2g.
        repeat(4) { // Refine drop and chassis-motion compensation over the flight time.
            val whole = floor(time)
            val drop = gravity * whole * ((whole - 1.0) * 0.5 + time - whole)
            relative = target.m_82546_(muzzle)
                .m_82546_(inheritedVelocity.m_82490_(time))
                .m_82520_(0.0, drop, 0.0)
            time = relative.m_82553_() / muzzleSpeed
        }
        // The corrected aim is normalised; speed is applied when the round is launched.
        return GunShot(muzzle, relative.m_82541_(), inheritedVelocity)
    }

    /**
     * World point the crosshair should mark for this gunner. The flamer's is where the flame path
     * first meets a block.
     */
    internal fun gunReticlePoint(player: Player, partial: Float, camera: Vec3): Vec3 {
        if (isFlamer) {
            val start = gunMuzzle(partial)
            return m_9236_().m_45547_(
                ClipContext(
                    start,
                    start.m_82549_(gunDirection(partial).m_82490_(FlameClock.RANGE)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this,
                ),
            ).m_82450_()
        }
        val firedAt: Long = f_19804_.m_135370_(LAST_GUN_SHOT)
        val shotAge = m_9236_().m_46467_() - firedAt
        // Hold window after a shot, in ticks: ceil(1200/rpm) + 1, so 3 at 600 rpm and 4 at 450.
        // Past it the predicted point is used again.
        val holdTicks = ceil(1200.0 / gunRate).toLong() + 1L
        if (firedAt >= 0L && shotAge in 0L until holdTicks) {
            val impact = f_19804_.m_135370_(GUN_IMPACT)
            // Only the gunner who fired gets the recorded impact point.
            if (impact.m_128441_("Gunner") && impact.m_128451_("Gunner") == player.m_19879_()) {
                val point = Vec3(impact.m_128459_("X"), impact.m_128459_("Y"), impact.m_128459_("Z"))
                val aim = gunAimAngles(partial)
                // Direction the gun pointed when the shot fired, rebuilt from the current aim plus
                // the recoil stored with the shot.
                val firedDirection = gunDirection(
                    partial,
                    Vec2(aim.f_82470_ + impact.m_128457_("RecoilYaw"), aim.f_82471_ + impact.m_128457_("RecoilPitch")),
                )
                val liveDirection = gunDirection(partial)
                // Carry the recorded impact along with the gun's recoil since the shot.
                val kick = Quaterniond().rotationTo(
                    firedDirection.f_82479_,
                    firedDirection.f_82480_,
                    firedDirection.f_82481_,
                    liveDirection.f_82479_,
                    liveDirection.f_82480_,
                    liveDirection.f_82481_,
                )
                // The stored impact is rotated about the camera by the turn from the fired
                // direction to the live direction.
                val delta = point.m_82546_(camera)
                val offset = kick.transform(Vector3d(delta.f_82479_, delta.f_82480_, delta.f_82481_))
                return camera.m_82520_(offset.x, offset.y, offset.z)
            }
        }
        // Without a recent recorded shot, predicts the impact of the shot that would fire now.
        val data = mountedGunData
        return gunImpactPoint(gunShot(player, partial, data), data)
    }

    /**
     * Steps the round tick by tick, tracing each segment, for at most 200 blocks or 40 steps.
     * Gravity lowers the motion after every step, and a zero-length step ends the walk where it
     * stands.
     */
    private fun gunImpactPoint(shot: GunShot, data: GunData): Vec3 {
        val speed = data.get(GunProp.VELOCITY).toFloat().toDouble()
        val gravity = data.get(GunProp.GRAVITY).toFloat().toDouble()
        var motion = shot.direction.m_82490_(speed).m_82549_(shot.inheritedVelocity)
        var point = shot.muzzle
        var remaining = EmplacementAimTrace.RANGE
        repeat(MAX_IMPACT_STEPS) {
            val step = minOf(motion.m_82553_(), remaining)
            if (step <= 1e-6) return point
            val next = EmplacementAimTrace.trace(this, point, motion, step)
            // A trace that stops short of the full step met something, so its end point is the
            // impact.
            if (point.m_82557_(next) < step * step - 1e-8) return next
            point = next
            remaining -= step
            motion = motion.m_82520_(0.0, -gravity, 0.0)
        }
        return point
    }

    /**
     * Chassis displacement over the last tick. A jump of more than 3 blocks (squared length over
     * 9) returns zero, so a teleport never adds velocity to a shot.
     */
    private fun chassisVelocity(): Vec3 {
        val velocity = m_20182_().m_82546_(Vec3(f_19854_, f_19855_, f_19856_))
        return if (velocity.m_82556_() <= 9.0) {
            velocity
        } else {
            Vec3.f_82478_
        }
    }

    /**
     * Starts a reload on the server for a live, non-spectator gunner when the belt is not full and
     * a spare belt exists or the player is in creative. The completion happens in tickGun once
     * RELOAD_AT passes.
     */
    fun requestGunReload(player: Player) {
        if (isFlamer) return
        if (!m_9236_().f_46443_ && isGunner(player) && player.m_6084_() && !player.m_5833_() &&
            !isWreck && !gunReloading && gunAmmo < BELT_CAPACITY &&
            (gunReserve > 0 || player.m_7500_())
        ) {
            // A creative reload is marked free, so completion keeps the reserve count.
            freeGunReload = player.m_7500_()
            // Clears any pending trigger so the gun does not fire the moment the reload finishes.
            fireRequester = null
            f_19804_.m_135381_(RELOAD_AT, m_9236_().m_46467_() + FrvGunReload.durationTicks)
        }
    }

    val isSupply: Boolean get() = m_6095_() === ModEntities.FRV_SUPPLY.get()

    /**
     * The gunner seat always uses weapon slot 0; other seats use the base selection.
     */
    override fun getSelectedWeapon(seatIndex: Int) =
        if (seatIndex == gunnerSeatIndex) 0 else super.getSelectedWeapon(seatIndex)

    fun getGunData(seatIndex: Int): GunData? = getGunData(seatIndex, getSelectedWeapon(seatIndex))

    /**
     * The flamer exposes no gun data. The supply variant and other weapon names fall through to
     * the base lookup; only the mounted gun's name returns the shared data.
     */
    override fun getGunData(name: String): GunData? {
        if (isFlamer) return null
        if (isSupply || name != GUN_NAME) return super.getGunData(name)

        val data = mountedGunData
        // Copies synced ammo into the cached data, writing only when the two differ.
        if (data.ammo.get() != gunAmmo) data.ammo.set(gunAmmo)
        return data
    }

    /**
     * The gunner's rate comes from the selectable fire rate; everyone else uses the base rate.
     */
    override fun vehicleWeaponRpm(living: LivingEntity?) =
        if (living != null && isGunner(living)) gunRate else super.vehicleWeaponRpm(living)

    fun canFireMountedGun() = !isFlamer && !isWreck && !gunReloading && gunAmmo > 0

    /**
     * Only records a trigger request on the server; the round itself fires in tickGun while the
     * request is fresh and the cadence allows.
     */
    override fun vehicleShoot(living: LivingEntity?, uuid: UUID?, targetPos: Vec3?) {
        val player = living as? Player ?: return
        if (!m_9236_().f_46443_ && player.m_20202_() === this && isGunner(player) && player.m_6084_() &&
            !player.m_5833_() && canFireMountedGun()
        ) {
            fireRequester = player
            lastFireRequest = m_9236_().m_46467_()
        }
    }

    override fun vehicleShoot(living: LivingEntity?, weaponName: String, targetPos: Vec3?) {
        // Named-weapon overloads route the mounted gun's name to the same request path; other
        // names do nothing.
        if (weaponName == GUN_NAME) vehicleShoot(living, null, targetPos)
    }

    override fun vehicleShoot(
        living: LivingEntity?,
        weaponName: String,
        uuid: UUID?,
        targetPos: Vec3?,
    ) {
        if (weaponName == GUN_NAME) vehicleShoot(living, uuid, targetPos)
    }

    /**
     * Takes one tick of gunner input: aim, a rate-change toggle, the optic choice and, for the
     * flamer, the trigger. Input from wrecks, non-gunners or with non-finite numbers is dropped
     * whole.
     */
    fun acceptGunInput(
        player: Player,
        yaw: Float,
        pitch: Float,
        vehicleDirection: Vec3,
        changeRate: Boolean,
        optic: Boolean,
        trigger: Boolean = false,
    ) {
        if (isWreck || !isGunner(player) || !yaw.isFinite() || !pitch.isFinite() ||
            !vehicleDirection.f_82479_.isFinite() || !vehicleDirection.f_82480_.isFinite() ||
            !vehicleDirection.f_82481_.isFinite()
        ) return
        gunnerRequest = player
        lastGunInput = m_9236_().m_46467_()
        // A vehicle-relative direction takes precedence over the raw look angles.
        requestedAim = if (vehicleDirection.m_82556_() > 1e-6) {
            // A vehicle-relative direction is already in the gun's frame, so it only needs
            // clamping.
            clampGunAim(EmplacementAimMath.angles(vehicleDirection))
        } else {
            // World look yaw is wrapped and pitch clamped to ±90 before being turned into the
            // vehicle frame.
            localGunAim(EmplacementAimMath.direction(Mth.m_14177_(yaw), pitch.coerceIn(-90f, 90f)), 1f)
        }
        wantsOptic = optic
        if (isFlamer) {
            // The flamer's trigger is a held state re-sent every tick; a released trigger clears
            // the request.
            fireRequester = player.takeIf { trigger && it.m_6084_() && !it.m_5833_() }
            lastFireRequest = m_9236_().m_46467_()
        } else if (changeRate) {
            // Cycles the rate index 0 → 1 → 2 → 0.
            f_19804_.m_135381_(GUN_RATE, (f_19804_.m_135370_(GUN_RATE) + 1) % FIRE_RATES.size)
        }
    }

    /**
     * Turns a world direction into vehicle space with the inverted vehicle transform, then reads
     * off clamped angles.
     */
    private fun localGunAim(direction: Vec3, partial: Float): Vec2 {
        val local = getVehicleTransform(partial).invert()
            .transformDirection(Vector3d(direction.f_82479_, direction.f_82480_, direction.f_82481_))
        return clampGunAim(EmplacementAimMath.angles(Vec3(local.x, local.y, local.z)))
    }

    /**
     * Yaw is limited to ±45; pitch runs from −45 up to 20, where positive pitch points down, as
     * with entity look angles.
     */
    private fun clampGunAim(angles: Vec2) = Vec2(
        angles.f_82470_.coerceIn(-TRAVERSE_LIMIT, TRAVERSE_LIMIT),
        angles.f_82471_.coerceIn(-45f, GUN_DEPRESSION_LIMIT),
    )

    /**
     * Fires one round from ShootParameters whose shooter is a player, then applies recoil, cadence
     * and ammo use. It returns false, with nothing changed on this entity, if the shooter is not a
     * live gunner riding this vehicle, the gun cannot fire, the next-shot time is more than half a
     * tick away, or the bullet fails to spawn.
     */
    fun fireMountedGun(parameters: ShootParameters): Boolean {
        val player = parameters.shooter as? Player ?: return false
        val level = parameters.level
        val now = level.m_46467_()
        if (player.m_20202_() !== this || !isGunner(player) || !player.m_6084_() || player.m_5833_() ||
            now + 0.5 < nextShot || !canFireMountedGun() || !fireGun(parameters, player)
        ) return false
        // Recoil scales with fire rate: 0.4 · 0.05 · rpm/600, so 0.02 at 600 rpm. That gives a
        // random yaw kick within ±0.4° and a pitch kick of −0.6°.
        val recoilScale = PRONE_RECOIL_MULTIPLIER * RECOIL_DEGREES_PER_UNIT * gunRate / FIRE_RATES[1]
        val yaw = (level.f_46441_.m_188501_() * 2f - 1f) * RECOIL_DRIFT_YAW * recoilScale
        val pitch = -RECOIL_DRIFT_PITCH * recoilScale
        val currentYaw = f_19804_.m_135370_(GUN_RECOIL_YAW)
        // A new yaw kick replaces the current one only if it is at least as large, so rapid shots
        // do not cancel each other.
        if (abs(yaw) >= abs(currentYaw)) f_19804_.m_135381_(GUN_RECOIL_YAW, yaw)
        val currentPitch = f_19804_.m_135370_(GUN_RECOIL_PITCH)
        // Pitch keeps the stronger upward kick; more negative values raise the gun.
        f_19804_.m_135381_(GUN_RECOIL_PITCH, minOf(currentPitch, pitch))
        val interval = 1200.0 / gunRate
        // Chains from the scheduled time when the shot is on time, otherwise restarts from now. At
        // 450 rpm, shots scheduled at 102.667 and 105.333 fire on ticks 103 and 105, because of
        // the half-tick tolerance, which keeps the average gap at 2.667 ticks.
        nextShot = (if (now - nextShot < 1.0) nextShot else now.toDouble()) + interval
        f_19804_.m_135381_(LAST_GUN_SHOT, now)
        f_19804_.m_135381_(GUN_AMMO, gunAmmo - 1)
        // Emptying the belt queues a reload immediately, if a spare or creative mode allows one.
        if (gunAmmo == 0) requestGunReload(player)
        return true
    }

    /**
     * The supply variant has no gunner at all, whatever rides seat 4.
     */
    fun isGunner(entity: Entity) = !isSupply && getNthEntity(gunnerSeatIndex) == entity

    /**
     * Window seats are those from 1 up to, but not including, the gunner seat; anything else maps
     * to −1.
     */
    private fun windowSeat(entity: Entity) = getSeatIndex(entity)
        .takeIf { it in 1 until gunnerSeatIndex } ?: -1

    /**
     * Which side a window seat leans toward: seats 1 and 3 lean toward −x and seat 2 toward +x.
     * Non-window seats return 0, which zeroes the lean offset.
     */
    fun windowSide(entity: Entity) = when (windowSeat(entity)) {
        1, 3 -> -1
        2 -> 1
        else -> 0
    }

    /**
     * Lean belongs to the entity id recorded for the seat, so a new occupant never inherits the
     * previous rider's lean.
     */
    fun passengerWindowLean(entity: Entity, partial: Float): Float {
        val seat = windowSeat(entity)
        return if (seat >= 0 && windowRider[seat] == entity.m_19879_()) {
            Mth.m_14179_(partial, previousWindowLean[seat], windowLean[seat])
        } else {
            0f
        }
    }

    /**
     * Updates a window seat's aim request and returns whether it changed. On the client, a fresh
     * start takes the first lean step at once, limited by clearance, instead of waiting for the
     * next tick.
     */
    internal fun setWindowAimInput(player: Player, aiming: Boolean): Boolean {
        val seat = windowSeat(player)
        if (seat < 0) return false
        val active = aiming && canAimFromWindow(player)
        if ((windowAimRider[seat] == player) == active) return false
        windowAimRider[seat] = if (active) player else null
        if (active && m_9236_().f_46443_ && passengerWindowLean(player, 1f) == 0f) {
            windowRider[seat] = player.m_19879_()
            previousWindowLean[seat] = 0f
            windowLean[seat] = minOf(WINDOW_LEAN_STEP, windowClearance(player))
        }
        return true
    }

    /**
     * Advances lean for every window seat once per tick. The server publishes which seats are
     * aiming as bits in WINDOW_AIM_SEATS; other clients read those bits, while the local player
     * and the server use the live request.
     */
    private fun tickWindowSeats() {
        val client = m_9236_().f_46443_
        val synced = f_19804_.m_135370_(WINDOW_AIM_SEATS)
        var aimingSeats = 0
        for (seat in 1 until gunnerSeatIndex) {
            val player = getNthEntity(seat) as? Player
            val id = player?.m_19879_() ?: -1
            // A new occupant, or an empty seat, resets the lean so it restarts from zero.
            if (windowRider[seat] != id) {
                windowRider[seat] = id
                windowLean[seat] = 0f
            }
            // An aim request lapses if its player left the seat or can no longer aim from the
            // window.
            if (windowAimRider[seat] != player || player == null || !canAimFromWindow(player)) {
                windowAimRider[seat] = null
            }
            // Other clients follow the synced seat bits; the local player and server use the live request.
            val aiming = player != null && player.m_6084_() && !isWreck && if (client && !player.m_7578_()) {
                synced and (1 shl seat) != 0
            } else {
                windowAimRider[seat] == player
            }
            previousWindowLean[seat] = windowLean[seat]
            // Cleared every tick; set again below only on a tick when the local player's lean
            // retracts.
            windowReturn[seat] = 0f
            if (aiming) {
                aimingSeats = aimingSeats or (1 shl seat)
                // Lean grows 0.28 per tick but never past the clearance the window leaves, so a
                // blocked window stops the rider early.
                windowLean[seat] = minOf(
                    windowLean[seat] + WINDOW_LEAN_STEP,
                    windowClearance(player!!),
                )
            } else {
                val before = windowLean[seat]
                val after = (before - WINDOW_LEAN_RETURN_STEP).coerceAtLeast(0f)
                windowLean[seat] = after
                // Fraction of the remaining lean removed this tick, used by returnWindowView to
                // turn the local player's view back in step.
                if (client && !isWreck && player?.m_7578_() == true && before > 0f) {
                    windowReturn[seat] = (before - after) / before
                }
            }
        }
        if (!client) f_19804_.m_135381_(WINDOW_AIM_SEATS, aimingSeats)
    }

    /**
     * Window aiming needs a live, non-spectating rider holding a gun item, or a compatible mod gun
     * when that optional mod is loaded.
     */
    private fun canAimFromWindow(player: Player): Boolean {
        if (!player.m_6084_() || player.m_5833_() || isWreck) return false
        val weapon = player.m_21205_()
        return weapon.m_41720_() is GunItem ||
            ModList.get().isLoaded("tacz") && TaczShieldAim.isGun(weapon)
    }

    /**
     * How far, from 0 to 1, the rider can lean out before blocks get in the way. It traces from
     * the seat to the full lean position plus a 0.16 margin, at eye height and 0.44 below it, and
     * keeps the tighter result.
     */
    private fun windowClearance(player: Player): Float {
        val seat = cabinSeat(player) ?: return 0f
        val frame = getTransformFromString(seat.transform)
        val offset = windowOffset(player, 1f)
        val margin = offset.m_82541_().m_82490_(WINDOW_CLEARANCE)
        var clearance = 1.0
        val eyeHeight = player.m_20192_().toDouble() +
            VehicleConfig.getPassengerYOffset(player.m_6095_())
        for (height in doubleArrayOf(eyeHeight - 0.44, eyeHeight)) {
            val start = frame.point(seat.position).m_82520_(0.0, height, 0.0)
            val end = frame.point(seat.position.m_82549_(offset).m_82549_(margin)).m_82520_(0.0, height, 0.0)
            val hit = m_9236_().m_45547_(
                ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player,
                ),
            )
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Usable fraction equals (hit distance − margin) / lean length. With a lean length
                // of about 1.025 and a hit at 0.6, that is (0.6 − 0.16)/1.025 ≈ 0.43.
                clearance = minOf(
                    clearance,
                    (start.m_82554_(hit.m_82450_()) - WINDOW_CLEARANCE) / offset.m_82553_(),
                )
            }
        }
        return clearance.coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * While leaning, places the passenger at the seat position plus the lean offset in the seat's
     * frame; otherwise the base placement applies.
     */
    override fun m_19956_(entity: Entity, callback: Entity.MoveFunction) {
        val lean = passengerWindowLean(entity, 1f)
        val seat = (entity as? Player)?.let(::cabinSeat)
        if (lean != 0f && seat != null && m_20363_(entity)) {
            passengerPos(
                entity,
                callback,
                seat.position.m_82549_(windowOffset(entity, lean)),
                seat.transform,
            )
        } else {
            super.m_19956_(entity, callback)
        }
    }

    /**
     * Lean offset in seat space: sideways 1.02 times side times lean and up 0.10 times lean.
     */
    private fun windowOffset(entity: Entity, lean: Float) =
        Vec3(windowSide(entity) * WINDOW_LEAN_DISTANCE * lean, WINDOW_LEAN_RISE * lean, 0.0)

    /**
     * Supply racks and doors take priority over ordinary boarding; a null result falls through to
     * the base interaction.
     */
    override fun m_6096_(player: Player, hand: InteractionHand): InteractionResult {
        if (isSupply) {
            supplyInteraction(player, hand)?.let { return it }
        }
        return super.m_6096_(player, hand)
    }

    /**
     * On the supply variant, rack and door clicks win; otherwise normal targeted interaction
     * applies.
     */
    override fun m_7111_(player: Player, pos: Vec3, hand: InteractionHand): InteractionResult {
        if (isSupply) {
            return supplyInteraction(player, hand) ?: super.m_7111_(player, pos, hand)
        }
        // Click position converted into vehicle space, where z grows toward the front.
        val local = getVehicleTransform(1f).invert().point(m_20182_().m_82549_(pos))
        // A click on the rear of the vehicle boards the empty gunner seat directly.
        if (!(local.f_82481_ > -0.94) && getNthEntity(gunnerSeatIndex) == null && player.m_20202_() !== this) {
            // Temporarily overrides seat assignment so this player is placed in the gunner seat.
            // Other entities keep any existing override, and the old override is restored in
            // finally even if boarding throws.
            val previous = entityIndexOverride
            entityIndexOverride = Function { if (it === player) gunnerSeatIndex else previous?.apply(it) ?: -1 }
            try {
                return m_6096_(player, hand)
            } finally {
                entityIndexOverride = previous
            }
        }
        return super.m_7111_(player, pos, hand)
    }

    /**
     * Decides whether a player on foot is looking at the rear ammo rack or either side door,
     * testing a 5-block look ray in vehicle space with heave included. It returns null when
     * neither is targeted so normal interaction continues.
     */
    private fun supplyInteraction(player: Player, hand: InteractionHand): InteractionResult? {
        if (player.m_20202_() != null || player.m_5833_() || isWreck) return null
        val inv = getVehicleTransform(1f).translate(0.0, heave(1f).toDouble(), 0.0).invert()
        val eye = inv.point(player.m_146892_())
        val look = inv.point(player.m_146892_().m_82549_(player.m_20154_().m_82490_(5.0)))
        // The rack only counts when the eye is behind local z −1.88 and the ray crosses the rack
        // box.
        val onRack = eye.f_82481_ < -1.88 &&
            AABB(-0.32, 1.49, -2.02, 0.32, 1.91, -1.77).m_82371_(eye, look).isPresent
        // Mirror the left side onto the right so one pair of boxes covers both sides.
        val rightEye = Vec3(abs(eye.f_82479_), eye.f_82480_, eye.f_82481_)
        // The look point is mirrored together with the eye, so the ray keeps its shape on the
        // mirrored side.
        val rightLook = Vec3(if (eye.f_82479_ < 0.0) -look.f_82479_ else look.f_82479_, look.f_82480_, look.f_82481_)
        // A door counts only if the eye is outside x 0.7 and looking inward, and only when the
        // rack was not hit.
        val onDoor = !onRack && rightEye.f_82479_ > 0.7 && rightLook.f_82479_ < rightEye.f_82479_ && (
            AABB(0.60, 1.69, -2.06, 1.04, 2.21, -0.69).m_82371_(rightEye, rightLook).isPresent ||
                AABB(0.70, 1.27, -2.07, 1.04, 1.70, -0.99).m_82371_(rightEye, rightLook).isPresent
            )
        if (!onRack && !onDoor) return null
        // A case is handed out on the main hand when cases remain and the refill time has passed.
        // A door only accepts one if the turret is below capacity.
        if (hand == InteractionHand.MAIN_HAND && cases != 0 && refillAt <= m_9236_().m_46467_() &&
            (!onDoor || gunAmmo < SUPPLY_CAPACITY)
        ) {
            if (player is ServerPlayer) {
                f_19804_.m_135381_(CASES, cases - 1)
                // Each case starts a 27-tick wait before the next one.
                f_19804_.m_135381_(REFILL_AT, m_9236_().m_46467_() + 27L)
                // The rack gives the player a case; a door tops the roof turret's ammo up to its
                // 120-round capacity.
                if (onRack) ResupplyAmmo.collectCase(player) else f_19804_.m_135381_(GUN_AMMO, SUPPLY_CAPACITY)
                ResupplyAmmo.playPickupSound(m_9236_(), m_20185_(), m_20186_() + 1, m_20189_())
            }
            // Both sides report success; only the server changes state.
            return InteractionResult.SUCCESS
        }
        // Consumes the click while nothing can be taken, so it does not fall through to boarding.
        return InteractionResult.CONSUME
    }

    /**
     * Server tick for the crewed gun or flamer. It expires stale requests, slews the gun toward
     * the aim (or to centre when no one controls it), decays recoil, and then runs either the
     * flame jet or reload and firing. Wrecks still slew and decay but fire nothing.
     */
    private fun tickGun(level: ServerLevel) {
        val gameTime = level.m_46467_()
        val operator = getNthEntity(gunnerSeatIndex) as? Player
        if (gunnerRequest !== operator || gameTime - lastGunInput > 5) gunnerRequest = null
        if (fireRequester !== operator || gameTime - lastFireRequest > 4) fireRequester = null
        val controlling = !isWreck && operator != null && operator === gunnerRequest
        // Without live control the gun returns to (0, 0).
        val target = if (controlling) requestedAim else Vec2.f_82462_
        f_19804_.m_135381_(
            GUN_YAW,
            EmplacementAimMath.follow(f_19804_.m_135370_(GUN_YAW), target.f_82470_, false, ergonomics = GUN_ERGONOMICS),
        )
        f_19804_.m_135381_(
            GUN_PITCH,
            EmplacementAimMath.follow(f_19804_.m_135370_(GUN_PITCH), target.f_82471_, false, ergonomics = GUN_ERGONOMICS),
        )
        for (axis in RECOIL_AXES) {
            // Recoil decays by a factor of 0.68 per tick and snaps to 0 below 0.01. A −0.6 kick
            // goes −0.408, −0.277, and so on, and is zero after about 11 ticks.
            val remaining = f_19804_.m_135370_(axis) * RECOIL_REMAINING_PER_TICK
            f_19804_.m_135381_(axis, if (abs(remaining) < 0.01f) 0f else remaining)
        }
        if (isWreck) return
        if (isFlamer) {
            // The flame burns only while the gunner's trigger request is at most 2 ticks old.
            val pressed = controlling && operator === fireRequester &&
                operator.m_6084_() && !operator.m_5833_() && gameTime - lastFireRequest <= 2L
            if (flameClock.advance(gameTime, pressed, true, gunAmmo)) {
                f_19804_.m_135381_(GUN_AMMO, gunAmmo - FlameClock.FUEL_PER_JET)
                FlameJet.spray(
                    level,
                    this,
                    gunMuzzle(1f),
                    gunDirection(1f),
                    damage = FlameClock.DIRECT_DAMAGE_PER_JET * 3f / 8f,
                    owner = operator ?: this,
                )
            }
            f_19804_.m_135381_(FLAME_STATE, flameClock.state.ordinal)
            return
        }
        // A reload finishing refills the belt, spends one spare unless the reload was free, and
        // clears RELOAD_AT. Until then, sounds are played on the ticks listed for the elapsed
        // reload time.
        val reloadAt: Long = f_19804_.m_135370_(RELOAD_AT)
        if (reloadAt >= 0L) {
            if (gameTime >= reloadAt) {
                f_19804_.m_135381_(GUN_AMMO, BELT_CAPACITY)
                if (!freeGunReload) f_19804_.m_135381_(GUN_RESERVE, gunReserve - 1)
                freeGunReload = false
                f_19804_.m_135381_(RELOAD_AT, -1L)
            } else {
                val elapsed = gameTime - (reloadAt - FrvGunReload.durationTicks)
                FrvGunReload.soundsByTick[elapsed]?.forEach { sound ->
                    val hand = gunTransform(1f).point(Vec3.f_82478_)
                    level.m_6263_(
                        null,
                        hand.f_82479_,
                        hand.f_82480_,
                        hand.f_82481_,
                        com.example.sbwhelldiver.init.ModSounds.EVENTS.getValue(sound).get(),
                        SoundSource.NEUTRAL,
                        1f,
                        1f,
                    )
                }
            }
        }
        // The request is consumed on firing, so each trigger message can release at most one
        // round.
        if (operator != null && controlling && operator === fireRequester &&
            gameTime + 0.5 >= nextShot && canFireMountedGun()
        ) {
            fireRequester = null
            // Returns the shared mounted-gun data with current ammo.
            val data = getGunData(GUN_NAME) ?: return
            val shot = gunShot(operator, 1f, data)
            data.shoot(
                ShootParameters(
                    this,
                    operator,
                    level,
                    shot.muzzle,
                    shot.direction,
                    data,
                    data.get(GunProp.SPREAD).toDouble(),
                    wantsOptic,
                    null,
                    null,
                ),
            )
        }
    }

    /**
     * Spawns the round for fireMountedGun and records where it should land. Before spawning it
     * sets owner, emitter, damage, gravity, velocity, spread and inherited chassis velocity. It
     * returns false if the bullet cannot be created or added to the level.
     */
    private fun fireGun(parameters: ShootParameters, owner: Player): Boolean {
        val level = parameters.level
        val muzzle = parameters.shootPosition
        val direction = parameters.shootDirection
        val bullet = ModEntities.SENTRY_BULLET.get().m_20615_(level) as? SentryBulletEntity ?: return false
        bullet.m_5602_(owner)
        bullet.setEmitterId(m_19879_())
        bullet.m_146884_(muzzle)
        bullet.setDamage(parameters.data.get(GunProp.DAMAGE).toFloat())
        bullet.setCustomGravity(parameters.data.get(GunProp.GRAVITY).toFloat())
        bullet.m_6686_(
            direction.f_82479_,
            direction.f_82480_,
            direction.f_82481_,
            parameters.data.get(GunProp.VELOCITY).toFloat(),
            parameters.spread.toFloat(),
        )
        val inheritedVelocity = chassisVelocity()
        bullet.m_20256_(bullet.m_20184_().m_82549_(inheritedVelocity))
        // The impact is predicted from the unspread direction and stored with the gunner's id and
        // current recoil, so gunReticlePoint can keep the crosshair on it as recoil moves the gun.
        val impact = gunImpactPoint(GunShot(muzzle, direction, inheritedVelocity), parameters.data)
        if (!level.m_7967_(bullet)) return false
        val recoil = gunRecoil(1f)
        f_19804_.m_135381_(
            GUN_IMPACT,
            CompoundTag().also { tag ->
                tag.m_128405_("Gunner", owner.m_19879_())
                tag.m_128350_("RecoilYaw", recoil.f_82470_)
                tag.m_128350_("RecoilPitch", recoil.f_82471_)
                tag.m_128347_("X", impact.f_82479_)
                tag.m_128347_("Y", impact.f_82480_)
                tag.m_128347_("Z", impact.f_82481_)
            },
        )
        com.example.sbwhelldiver.init.ModSounds.EVENTS["frv_hmg_fire"]?.let { sound ->
            level.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, sound.get(), SoundSource.NEUTRAL, 1f, 1f)
        }
        // A spent casing is thrown from the casing port in the gun's frame, carrying the chassis
        // velocity.
        val frame = gunTransform(1f)
        val chamber = frame.point(CASING_PORT.m_82546_(PITCH_PIVOT))
        val ejection = frame.transformDirection(Vector3d(0.27, 0.15, -0.06))
            .let { Vec3(it.x, it.y, it.z) }
            .m_82549_(chassisVelocity())
        level.m_8767_(
            ModParticles.MACHINE_GUN_CASING.get(),
            chamber.f_82479_,
            chamber.f_82480_,
            chamber.f_82481_,
            0,
            ejection.f_82479_,
            ejection.f_82480_,
            ejection.f_82481_,
            1.0,
        )
        return true
    }

    /**
     * Gunner eye in the gun's yaw frame. When the gun points down, the eye moves along
     * GUNNER_DOWNWARD_LEAN by a smoothstep of pitch/20, and the move is cut 0.12 short of any
     * visual block in the way.
     */
    private fun gunnerEyePosition(partial: Float, player: Player, angles: Vec2): Vec3 {
        val frame = gunYawTransform(partial, angles.f_82470_)
        val eye = frame.point(GUNNER_EYE.m_82546_(YAW_PIVOT))
        if (angles.f_82471_ <= 0f) return eye
        val fraction = (angles.f_82471_ / GUN_DEPRESSION_LIMIT).toDouble().coerceIn(0.0, 1.0)
        // Smoothstep of the fraction: at pitch 10, fraction 0.5 gives ease 0.5, so the eye moves
        // by (0, 0.16, 0.09).
        val ease = fraction * fraction * (3.0 - 2.0 * fraction)
        val lean = GUNNER_DOWNWARD_LEAN.m_82490_(ease)
        val leaned = frame.point(GUNNER_EYE.m_82549_(lean).m_82546_(YAW_PIVOT))
        val obstruction = m_9236_().m_45547_(
            ClipContext(eye, leaned, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player),
        )
        if (obstruction.m_6662_() == HitResult.Type.MISS) return leaned
        // Stop the leaned eye just short of the obstruction.
        val distance = (eye.m_82554_(obstruction.m_82450_()) - 0.12).coerceAtLeast(0.0)
        // Moves from the unleaned eye toward the leaned one by the shortened distance.
        return eye.m_82549_(leaned.m_82546_(eye).m_82541_().m_82490_(distance))
    }

    /**
     * First-person camera: the gunner sees from the gun eye, cabin riders from 1.5 above their
     * seat plus heave. While leaning, the cabin camera moves toward the leaned eye point by the
     * lean fraction.
     */
    @OnlyIn(Dist.CLIENT)
    override fun getCameraPosition(partialTicks: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec3? {
        if (isFirstPerson && !isWreck) {
            if (isGunner(player)) {
                return gunnerEyePosition(partialTicks, player, gunnerViewAngles(player, partialTicks))
            }
            cabinSeat(player)?.let { seat ->
                val lean = passengerWindowLean(player, partialTicks)
                val frame = getTransformFromString(seat.transform, partialTicks)
                val seatedHead = frame
                    .point(
                        seat.position.m_82520_(
                            0.0,
                            CABIN_EYE_ABOVE_SEAT + heave(partialTicks),
                            0.0,
                        ),
                    )
                if (lean == 0f) return seatedHead
                val pivot = frame
                    .point(seat.position.m_82549_(windowOffset(player, 1f)))
                    .m_82520_(0.0, player.m_20192_() + VehicleConfig.getPassengerYOffset(player.m_6095_()), 0.0)
                // Linear blend from the seated head to the leaned eye position by the current
                // lean.
                return seatedHead.m_165921_(pivot, lean.toDouble())
            }
        }
        return super.getCameraPosition(partialTicks, player, zoom, isFirstPerson)
    }

    /**
     * Seat for cabin riders (driver and window seats); null for the gunner or anyone not riding.
     */
    private fun cabinSeat(player: Player) = getSeatIndex(player)
        .takeIf { it in 0 until gunnerSeatIndex }
        ?.let { computed().seats().getOrNull(it) }

    /**
     * First-person rotation: the gunner looks along the gun; window riders use their own look yaw,
     * and other cabin riders use the default view yaw.
     */
    @OnlyIn(Dist.CLIENT)
    override fun getCameraRotation(partialTicks: Float, player: Player, zoom: Boolean, isFirstPerson: Boolean): Vec2? {
        if (isFirstPerson && !isWreck) {
            if (isGunner(player)) {
                return EmplacementAimMath.angles(
                    gunDirection(partialTicks, gunnerViewAngles(player, partialTicks)),
                )
            }
            cabinSeat(player)?.let {
                val windowView = usingWindowView(player) || passengerWindowLean(player, partialTicks) > 0f
                return Vec2(
                    if (windowView) Mth.m_14189_(partialTicks, player.f_19859_, player.m_146908_())
                        else player.m_5675_(partialTicks),
                    player.m_5686_(partialTicks),
                )
            }
        }
        return super.getCameraRotation(partialTicks, player, zoom, isFirstPerson)
    }

    /**
     * Called as a passenger turns: the gunner's view is tied to the gun, and a window rider's view
     * is clamped to the window arc.
     */
    override fun m_7340_(entity: Entity) {
        if (isGunner(entity)) {
            limitGunnerView(entity)
        } else if (usingWindowView(entity)) {
            limitWindowView(entity)
        } else {
            super.m_7340_(entity)
        }
    }

    override fun copyEntityData(entity: Entity) {
        super.copyEntityData(entity)
        when {
            entity is LivingEntity && isGunner(entity) -> {
                // The gunner's body yaw is set to the gun's world yaw.
                limitGunnerView(entity)
                entity.f_20883_ = EmplacementAimMath.angles(gunDirection(1f)).f_82470_
            }
            else -> {
                if (usingWindowView(entity)) limitWindowView(entity)
                // Runs for every non-gunner, but acts only on the local client while a lean is
                // retracting.
                returnWindowView(entity)
            }
        }
    }

    /**
     * Swings the local player's view back toward vehicle forward as the lean retracts, by the
     * fraction retracted this tick. With a lean of 0.7, the first step removes 0.35 and turns the
     * view halfway; the next removes the rest and completes the turn.
     */
    private fun returnWindowView(entity: Entity) {
        if (entity !is Player || !m_9236_().f_46443_ || !entity.m_7578_()) return
        val seat = windowSeat(entity)
        if (seat < 0 || windowReturn[seat] <= 0f) return
        val completion = windowReturn[seat]
        windowReturn[seat] = 0f
        val forward = EmplacementAimMath.angles(getTransformDirection(1f, entity))
        val gaze = 90f * windowSide(entity)
        val side = Mth.m_14177_(entity.m_146908_() - (forward.f_82470_ - gaze))
        entity.m_146922_(entity.m_146908_() + (gaze - side) * completion)
        entity.m_146926_(Mth.m_14179_(completion, entity.m_146909_(), forward.f_82471_))
        entity.f_20885_ = entity.m_146908_()
    }

    /**
     * A window view is active while the rider asks to aim or is still leaned out.
     */
    private fun usingWindowView(entity: Entity) =
        !isWreck && windowSeat(entity).let {
            it >= 0 && (windowAimRider[it] == entity || passengerWindowLean(entity, 1f) > 0f)
        }

    /**
     * Clamps a window rider's yaw to ±135° around the outward window direction, and pitch to the
     * seat's pitch range. The same correction is added to the previous-tick values so the change
     * is not interpolated.
     */
    private fun limitWindowView(entity: Entity) {
        val player = entity as? Player ?: return
        val seat = cabinSeat(player) ?: return
        val forward = EmplacementAimMath.angles(getTransformDirection(1f, entity))
        val gaze = forward.f_82470_ - 90f * windowSide(player)
        val yaw = Mth.m_14177_(player.m_146908_() - gaze)
        val correctedYaw = yaw.coerceIn(-WINDOW_VIEW_HALF_ARC, WINDOW_VIEW_HALF_ARC) - yaw
        val pitch = Mth.m_14177_(player.m_146909_() - forward.f_82471_)
        val correctedPitch = pitch.coerceIn(-seat.maxPitch, -seat.minPitch) - pitch
        player.f_19859_ += correctedYaw
        player.m_146922_(player.m_146908_() + correctedYaw)
        player.f_19860_ += correctedPitch
        player.m_146926_(player.m_146909_() + correctedPitch)
    }

    /**
     * Snaps the gunner's yaw and pitch to the world direction of the gun at its clamped view
     * angles, so looking past the traverse limits has no effect. Previous-tick angles are shifted
     * by the same amount.
     */
    private fun limitGunnerView(entity: Entity) {
        val slew = EmplacementAimMath.angles(gunDirection(1f, gunnerViewAngles(entity, 1f)))
        val yaw = Mth.m_14177_(slew.f_82470_ - entity.m_146908_())
        val pitch = slew.f_82471_ - entity.m_146909_()
        entity.f_19859_ += yaw
        entity.m_146922_(entity.m_146908_() + yaw)
        entity.f_19860_ += pitch
        entity.m_146926_(entity.m_146909_() + pitch)
    }

    /**
     * Cosmetic front-wheel steering. Left or right input gives ±24°; otherwise a yaw change over
     * 0.05° this tick produces an opposite lean of 5× the turn, flipped when reversing and clamped
     * to ±24. Steering moves 35% of the way to its target each tick; a 2° turn aims for −10°,
     * reached −3.5° after one tick.
     */
    private fun tickSteering() {
        previousSteering = steering
        val manual = (if (leftInputDown()) 1 else 0) - (if (rightInputDown()) 1 else 0)
        val turned = Mth.m_14177_(getYaw(1f) - getYaw(0f))
        // Reversing flips the steering that follows the turn.
        val tailFirst = if (backInputDown()) -1f else 1f
        val target = when {
            manual != 0 -> STEERING_LIMIT * manual
            abs(turned) > 0.05f -> (-turned * STEERING_COUNTER * tailFirst)
                .coerceIn(-STEERING_LIMIT, STEERING_LIMIT)
            else -> 0f
        }
        steering = Mth.m_14179_(STEERING_RESPONSE, steering, target)
    }

    fun steer(partial: Float) = Mth.m_14179_(partial, previousSteering, steering)

    /**
     * Body heave from the suspension spring, clamped to ±0.02 while anyone rides.
     */
    fun heave(partial: Float): Float {
        val offset = bodyTravel.sample(partial)
        return if (m_20160_()) offset.coerceIn(-0.02f, 0.02f) else offset
    }

    private fun radians(degrees: Float) = degrees * 0.017453292f

    /**
     * Interpolated wheel rotation in radians.
     */
    fun wheelSpin(wheel: Wheel, partial: Float) =
        Mth.m_14179_(partial, previousWheelAngle[wheel.ordinal], wheelAngle[wheel.ordinal])

    /**
     * Client-only wheel rotation from how far each hub moved along its rolling direction. The
     * first tick after the vehicle appears, or after a jump of 4 blocks or more, adds no spin.
     */
    private fun tickWheelSpin() {
        val position = m_20182_()
        val yaw = getYaw(1f)
        // takeIf stores the new position first, then checks the old one that was captured as it.
        val previousPosition = lastWheelPosition.takeIf {
            lastWheelPosition = position
            it != null && position.m_82557_(it) < 16.0
        }
        val previousYaw = lastWheelYaw.also { lastWheelYaw = yaw }
        for (wheel in Wheel.entries) {
            // Wrapped into 0..2π each tick, so the angle never grows without bound; the blend uses
            // the wrapped previous value.
            val previous = wheelAngle[wheel.ordinal] % (PI * 2).toFloat()
            previousWheelAngle[wheel.ordinal] = previous
            wheelAngle[wheel.ordinal] = previous
            if (previousPosition == null) continue
            val hub = position.m_82549_(wheel.hubOffset.m_82524_(radians(-yaw)))
            val previousHub = previousPosition.m_82549_(wheel.hubOffset.m_82524_(radians(-previousYaw)))
            // Local tread speed, not the whole chassis slide, spins the visual wheel.
            val steerYaw = previousYaw + Mth.m_14177_(yaw - previousYaw) * 0.5f -
                (if (wheel.front) steer(0.5f) else 0f)
            // Hub motion along this direction, divided by the current effective radius, gives the
            // radians turned. A flat tire spins faster for the same distance.
            val direction = Vec3.m_82498_(0f, steerYaw)
            wheelAngle[wheel.ordinal] +=
                (hub.m_82546_(previousHub).m_82526_(direction) / (TIRE_RADIUS * tireRadiusScale(wheel, 1f))).toFloat()
        }
    }

    /**
     * With flat tires on the ground, own horizontal moves gain sideways slip and a forward
     * momentum correction. The adjusted motion is written back as velocity before the base move
     * runs; other cases use the base move unchanged.
     */
    override fun m_6478_(type: MoverType, movement: Vec3) {
        if (type != MoverType.SELF || !m_20096_() || m_20069_() || isWreck ||
            movement.m_165925_() < 1e-6 || Wheel.entries.none(::tireIsFlat)
        ) {
            super.m_6478_(type, movement)
            return
        }
        val forward = Vec3.m_82498_(0f, getYaw(1f))
        val side = Vec3(forward.f_82481_, 0.0, -forward.f_82479_)
        val turn = radians(Mth.m_14177_(getYaw(1f) - getYaw(0f))).toDouble()
        val sideSpeed = movement.m_82526_(side)
        var slip = 0.0
        var grip = 0.0
        for (wheel in Wheel.entries) {
            if (!tireIsFlat(wheel)) continue
            // Every flat tire adds the same weight, 0.68.
            val weight = 1.0 - FLAT_TIRE_GRIP
            grip += weight
            // Slip combines sideways speed with yaw rate times the wheel's distance along the
            // body. One flat front tire with a 0.05 rad turn and no sideways speed gives (0 −
            // 0.05·1.704)·0.68 ≈ −0.058, so a push of about −0.016.
            slip += (sideSpeed - turn * wheel.z) * weight
        }
        val forwardSpeed = movement.m_82526_(forward)
        val inertia = incomingVelocity.m_82526_(forward)
        // Without throttle or reverse the chassis pulls fully toward its earlier momentum; under
        // power the pull is limited to the current forward speed.
        val braking = !upInputDown() && !backInputDown()
        val inertiaChange = if (braking) {
            inertia - forwardSpeed
        } else {
            inertia.coerceIn(-abs(forwardSpeed), abs(forwardSpeed)) - forwardSpeed
        }
        val adjusted = movement
            .m_82549_(side.m_82490_((slip * 0.28).coerceIn(-0.095, 0.095)))
            .m_82549_(forward.m_82490_((inertiaChange * grip * 0.12).coerceIn(-0.06, 0.06)))
        m_20256_(adjusted)
        super.m_6478_(type, adjusted)
    }

    /**
     * Server-side tire damage from hard bumps, skipped for wrecks and during the collision
     * cooldown. A horizontal crash damages the tires on the struck end and/or side, and a hard
     * landing damages all four.
     */
    private fun damageTiresOnImpact(movement: Vec3, clipped: Vec3) {
        if (m_9236_().f_46443_ || isWreck || collisionCoolDown > 0) return
        // Requires a horizontal collision that blocked more than 0.22 of horizontal motion (0.0484
        // = 0.22²).
        if (f_19862_ && clipped.m_165925_() > 0.0484) {
            val relative = clipped.m_82524_(radians(getYaw(1f)))
            val sideways = relative.m_165924_()
            val severity = sideways - 0.22
            // Damage grows with the square of the excess. Blocking 0.5 gives (0.28)²·145 ≈ 11.4 of
            // the tire's 40 health.
            val damage = (severity * severity * FLAT_TIRE_DAMAGE_PER_METER).toFloat()
            // Body-frame impact direction: mainly along the axis hits one axle, mainly sideways
            // hits one side, and a diagonal hit counts as both and narrows to one corner.
            val axleImpact = abs(relative.f_82481_) >= abs(relative.f_82479_) * 0.45
            val sideImpact = abs(relative.f_82479_) >= abs(relative.f_82481_) * 0.45
            for (wheel in Wheel.entries) {
                if (axleImpact && wheel.front != (relative.f_82481_ > 0.0) ||
                    sideImpact && (wheel.x > 0.0) != (relative.f_82479_ > 0.0)
                ) continue
                damageTire(wheel, damage)
            }
        }
        // A landing on something, falling faster than 0.6 with more than 0.45 stopped, hurts all
        // four tires; 0.8 stopped gives (0.35)²·48 ≈ 5.9 each.
        if (f_201939_ && movement.f_82480_ < -0.6 && clipped.f_82480_ < -0.45) {
            val severity = -clipped.f_82480_ - 0.45
            val damage = (severity * severity * CURB_TIRE_DAMAGE_PER_METER).toFloat()
            for (wheel in Wheel.entries) damageTire(wheel, damage)
        }
    }

    override fun vMove(pType: MoverType, pPos: Vec3) {
        val before = m_20182_()
        super.vMove(pType, pPos)
        // Motion the collision removed: requested movement minus the actual displacement.
        val clipped = pPos.m_82546_(m_20182_().m_82546_(before))
        // Ignore horizontal collisions that barely clipped the movement.
        if (f_19862_ && clipped.m_165925_() < 0.035 * 0.035) {
            // Clears both collision flags when less than 0.035 of horizontal motion was blocked,
            // so grazes neither count as collisions nor reach the tire damage below.
            f_19862_ = false
            f_185931_ = false
        }
        if (pType == MoverType.SELF) damageTiresOnImpact(pPos, clipped)
    }

    /**
     * Finds a dismount spot near the seat's preferred exit, trying it mirrored across the
     * centreline and shifted 0.9 forward or back. It tests floor height, fluid, world border and
     * each passenger pose, and falls back to the base dismount when nothing fits or the seat has
     * no exit.
     */
    override fun getDismountLocationForIndex(
        passenger: LivingEntity,
        index: Int,
    ): Vec3 = computed().seats().getOrNull(index)?.dismountInfo?.position?.let { preferred ->
        val yaw = radians(-getYaw(1f))
        val candidates = listOf(
            preferred,
            Vec3(-preferred.f_82479_, preferred.f_82480_, preferred.f_82481_),
            preferred.m_82520_(0.0, 0.0, 0.9),
            preferred.m_82520_(0.0, 0.0, -0.9),
            Vec3(-preferred.f_82479_, preferred.f_82480_, preferred.f_82481_ + 0.9),
            Vec3(-preferred.f_82479_, preferred.f_82480_, preferred.f_82481_ - 0.9),
        ).map { m_20182_().m_82549_(it.m_82524_(yaw)) }
        val world = m_9236_()
        // Reference block row just above the vehicle's feet.
        val feet = Mth.m_14107_(m_20186_() + 0.08)
        // Try the seat's own height first, then one block above and below.
        for (heightOffset in listOf(0, 1, -1)) for (location in candidates) {
            val origin = BlockPos.m_274561_(location.f_82479_, feet + heightOffset.toDouble(), location.f_82481_)
            if (!world.m_46805_(origin)) continue
            val floorHeight = world.m_45573_(origin)
            if (!DismountHelper.m_38439_(floorHeight)) continue
            val target = Vec3(location.f_82479_, origin.m_123342_() + floorHeight, location.f_82481_)
            // Exits more than 1.1 above or below the vehicle, or standing in fluid, are rejected.
            if (target.f_82480_ > m_20186_() + 1.1 || target.f_82480_ < m_20186_() - 1.1 ||
                !world.m_6425_(BlockPos.m_274446_(target)).m_76178_()
            ) continue
            // The first pose whose bounds fit is applied to the passenger before returning.
            for (pose in passenger.m_7431_()) {
                val bounds = passenger.m_21270_(pose).m_82383_(target)
                if (world.m_6857_().m_61935_(bounds) && DismountHelper.m_150279_(world, target, passenger, pose)) {
                    passenger.m_20124_(pose)
                    return target
                }
            }
        }
        dismount(passenger)
    } ?: dismount(passenger)

    /**
     * Other variants use the base destruction. The flamer, on the server and only once, empties
     * and switches off its tank, kills every passenger, and sets off an explosion sized by the
     * remaining fuel before the base destruction runs.
     */
    override fun destroy() {
        if (!isFlamer) {
            super.destroy()
            return
        }
        val server = m_9236_() as? ServerLevel ?: return
        if (tankSpent) return
        tankSpent = true
        val fuel = gunAmmo
        f_19804_.m_135381_(GUN_AMMO, 0)
        f_19804_.m_135381_(FLAME_STATE, FlameClock.State.OFF.ordinal)
        // A copied list is walked, so killing riders does not disturb iteration over the passenger
        // list.
        m_20197_().toList().forEach { it.m_6074_() }
        SentryExplosion.frvTank(server, this, fuel)
        super.destroy()
    }

    /**
     * Server tick of the supply variant's automatic roof turret. It keeps a target while it can
     * still be solved, otherwise searches, then slews toward the solution and fires on a credit
     * budget once aligned. Wrecks, a dead vehicle or an empty magazine clear the target.
     */
    private fun tickSupplyTurret(level: ServerLevel) {
        // Plays the refill sound exactly 20 ticks before the next case becomes available.
        if (!isWreck && cases > 0 && refillAt - level.m_46467_() == 20L) supplySound("frv_supply_refill")
        if (isWreck || !m_6084_() || gunAmmo <= 0) {
            autoTarget = null
            return
        }
        // Holds fire while the roof is still folding; no release yet also reads as 0, which allows
        // the turret to work.
        if (roofFold(0f) > 0f) return
        // Turret base frame on the roof, raised by heave; solving and the muzzle position both
        // start from it.
        val turret = getVehicleTransform(1f).translate(0.0, ROOF_TURRET_Y + heave(1f), ROOF_TURRET_AXIS_Z)
        val origin = turret.point(Vec3.f_82478_)
        val worldToTurret = Matrix4d(turret).invert()
        val driver = getNthEntity(0) as? LivingEntity
        val keepTarget = autoTarget
        fun solveFor(mob: LivingEntity) =
            roofTurretSolution(level, origin, driver, worldToTurret, turret, mob)

        var aim: Vec2? = keepTarget?.let(::solveFor)
        if (aim == null) {
            autoTarget = null
            // A new search runs only on every sixth tick, staggered by entity id so vehicles do
            // not all search together. It takes the nearest live mob that yields a firing
            // solution.
            if ((f_19797_ + m_19879_()) % 6 == 0) {
                autoTarget = level.m_6443_(
                    Mob::class.java,
                    m_20191_().m_82400_(ROOF_TURRET_RANGE),
                ) { it.m_6084_() }
                    .sortedBy { it.m_20238_(origin) }
                    .firstOrNull { solveFor(it) != null }
                aim = autoTarget?.let(::solveFor)
            }
        }
        val yaw = f_19804_.m_135370_(GUN_YAW)
        // Yaw slews at most 6.5° per tick along the short arc; pitch at most 4.5° per tick. With
        // no target both return to 0.
        val yawError = Mth.m_14177_((aim?.f_82470_ ?: 0f) - yaw)
        val turnYaw = Mth.m_14177_(yaw + yawError.coerceIn(-6.5f, 6.5f))
        val turnPitch = Mth.m_14121_(f_19804_.m_135370_(GUN_PITCH), aim?.f_82471_ ?: 0f, 4.5f)
        f_19804_.m_135381_(GUN_YAW, turnYaw)
        f_19804_.m_135381_(GUN_PITCH, turnPitch)
        // Aligned means both axes are within 0.01° of the solution.
        val aligned = aim != null &&
            !(abs(Mth.m_14177_(turnYaw - aim.f_82470_)) > 0.01f) && !(abs(turnPitch - aim.f_82471_) > 0.01f)
        if (!aligned) {
            // While slewing, credit recharges up to a single full shot.
            fireCredit = minOf(POWER_FULL, fireCredit + ROOF_TURRET_CREDIT)
            return
        }
        // Each shot costs POWER_FULL and each aligned tick adds 640. Starting full, the credit
        // runs 1200 (fire) → 640 → 1280 (fire) → 720 → 1360 (fire), so about 0.53 shots per tick.
        if (fireCredit >= POWER_FULL) {
            val target = autoTarget ?: return
            val muzzle = roofTurretMuzzle(turret, turnYaw, turnPitch)
            // The round is aimed straight at the target's centre, fired with no gravity and no
            // spread.
            val direction = target.m_20191_().m_82399_().m_82546_(muzzle).m_82541_()
            val bullet = ModEntities.SENTRY_BULLET.get().m_20615_(level) as? SentryBulletEntity ?: return
            bullet.m_5602_(driver ?: this)
            bullet.setEmitterId(m_19879_())
            bullet.m_146884_(muzzle)
            bullet.setDamage(ROOF_TURRET_DAMAGE)
            bullet.setCustomGravity(0f)
            bullet.m_6686_(
                direction.f_82479_,
                direction.f_82480_,
                direction.f_82481_,
                ROOF_TURRET_VELOCITY,
                0f,
            )
            if (!level.m_7967_(bullet)) return
            f_19804_.m_135381_(GUN_AMMO, gunAmmo - 1)
            supplySound("frv_supply_fire")
            fireCredit -= POWER_FULL
        }
        fireCredit += ROOF_TURRET_CREDIT
    }

    /**
     * Firing solution for one mob: bearing and elevation in turret space, or null if the mob is
     * invalid, out of range, not hostile to the driver, or hidden behind blocks from the muzzle.
     */
    private fun roofTurretSolution(
        level: ServerLevel,
        origin: Vec3,
        driver: LivingEntity?,
        worldToTurret: Matrix4d,
        turret: Matrix4d,
        mob: LivingEntity,
    ): Vec2? {
        if (!mob.m_6084_() || mob.m_9236_() !== level || mob.m_20202_() === this || mob is Player ||
            mob.m_20238_(origin) > ROOF_TURRET_RANGE * ROOF_TURRET_RANGE ||
            !CombatHostility.isHostileTo(mob, driver)
        ) {
            return null
        }
        val center = mob.m_20191_().m_82399_()
        val aim = worldToTurret.point(center)
        // Bearing uses the same sign as the gun yaw that roofTurretMuzzle applies.
        val bearing = -Math.toDegrees(atan2(aim.f_82479_, aim.f_82481_)).toFloat()
        val range = aim.m_165924_()
        var low = -90.0
        var high = 90.0
        // Bisect the elevation that puts the gun, carried on the folding arm, level with the target.
        repeat(ROOF_TURRET_SOLVER_STEPS) {
            // Bisects −90..90 in 14 steps to about 0.011°. The error is the height of the gun,
            // carried on the arm and stick, relative to the line to the target at each tried
            // elevation.
            val elevation = (low + high) * 0.5
            val radians = Math.toRadians(elevation)
            val stick = radians - Math.toRadians(roofArmPitch(elevation.toFloat()).toDouble())
            val verticalError = aim.f_82480_ * cos(radians) + (range - ROOF_SOCKET_Z) *
                sin(radians) - ROOF_RING_Y * cos(stick) + ROOF_STICK_LENGTH *
                sin(stick) - ROOF_GUN_Y
            if (verticalError > 0.0) high = elevation else low = elevation
        }
        val elevation = ((low + high) * 0.5).toFloat()
        val muzzle = roofTurretMuzzle(turret, bearing, elevation)
        // A block between the solved muzzle and the target's centre rejects the solution.
        if (level.m_45547_(
                ClipContext(
                    muzzle,
                    center,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this,
                ),
            ).m_6662_() != HitResult.Type.MISS
        ) {
            return null
        }
        return Vec2(bearing, elevation)
    }

    /**
     * Muzzle point for the roof gun at a given yaw and pitch. It chains the base yaw, the arm
     * pitch about the socket, the ring and stick offsets, and the remaining pitch, mirroring the
     * geometry the solver bisects.
     */
    private fun roofTurretMuzzle(
        turret: Matrix4d,
        yaw: Float,
        pitch: Float,
    ): Vec3 = Matrix4d(turret).rotateY(-Math.toRadians(yaw.toDouble()))
        .translate(0.0, 0.0, ROOF_SOCKET_Z)
        .rotateX(Math.toRadians(roofArmPitch(pitch).toDouble()))
        .translate(0.0, ROOF_RING_Y, -ROOF_STICK_LENGTH)
        .rotateX(Math.toRadians((pitch - roofArmPitch(pitch)).toDouble()))
        .point(Vec3(0.0, ROOF_GUN_Y, ROOF_GUN_Z))

    /**
     * Sounds are looked up by name; a missing entry plays nothing.
     */
    private fun supplySound(name: String) {
        com.example.sbwhelldiver.init.ModSounds.EVENTS[name]?.get()?.let {
            m_9236_().m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(), it, SoundSource.NEUTRAL, 0.85f, 1f)
        }
    }

    /**
     * Registers every synced value with its defaults: no reload, refill, roof release or shot yet
     * (−1), full tires, eight cases, and ammo and spare belts for the variant.
     */
    override fun m_8097_() {
        super.m_8097_()
        f_19804_.m_135372_(GUN_YAW, 0f)
        f_19804_.m_135372_(GUN_PITCH, 0f)
        f_19804_.m_135372_(GUN_RECOIL_YAW, 0f)
        f_19804_.m_135372_(GUN_RECOIL_PITCH, 0f)
        f_19804_.m_135372_(FLAME_STATE, 0)
        // Starts full: 800 fuel for the flamer, 120 turret rounds for supply, 100 rounds for the
        // gun.
        f_19804_.m_135372_(GUN_AMMO, ammoCapacity)
        f_19804_.m_135372_(CASES, 8)
        // Only the crewed gun variant carries spare belts.
        f_19804_.m_135372_(GUN_RESERVE, if (!isSupply && !isFlamer) SPARE_BELTS else 0)
        f_19804_.m_135372_(GUN_RATE, DEFAULT_RATE)
        f_19804_.m_135372_(RELOAD_AT, -1L)
        f_19804_.m_135372_(REFILL_AT, -1L)
        f_19804_.m_135372_(ROOF_RELEASE, -1L)
        f_19804_.m_135372_(LAST_GUN_SHOT, -1L)
        f_19804_.m_135372_(LIGHTS_ON, false)
        f_19804_.m_135372_(GUN_IMPACT, CompoundTag())
        f_19804_.m_135372_(WINDOW_AIM_SEATS, 0)
        for (accessor in TIRE_HEALTH) f_19804_.m_135372_(accessor, TIRE_MAX_HEALTH)
    }

    /**
     * Saves tire health by wheel name and the gun's state. Supply counters are written only for
     * the supply variant, and the free-reload flag only while such a reload is running.
     */
    override fun m_7380_(tag: CompoundTag) {
        super.m_7380_(tag)
        if (isSupply) {
            tag.m_128405_("SupplyCases", cases)
            tag.m_128356_("SupplyRefillAt", refillAt)
        }
        tag.m_128365_(
            "FrvTires",
            CompoundTag().also { tires ->
                for (wheel in Wheel.entries) tires.m_128350_(wheel.name, tireHealth(wheel))
            },
        )
        tag.m_128405_("FrvGunAmmo", gunAmmo)
        tag.m_128405_("FrvGunReserve", gunReserve)
        tag.m_128405_("FrvGunRate", f_19804_.m_135370_(GUN_RATE))
        tag.m_128356_("FrvGunReloadAt", f_19804_.m_135370_(RELOAD_AT))
        if (freeGunReload && gunReloading) tag.m_128379_("FrvGunReloadFree", true)
    }

    /**
     * Restores saved state with clamping and rebuilds dependent client state, such as tire sink,
     * from it.
     */
    override fun m_7378_(tag: CompoundTag) {
        super.m_7378_(tag)
        if (isSupply && tag.m_128441_("SupplyCases")) {
            // Case count is limited to 0..8 (twice the spare belts).
            f_19804_.m_135381_(CASES, tag.m_128451_("SupplyCases").coerceIn(0, SPARE_BELTS * 2))
            f_19804_.m_135381_(
                REFILL_AT,
                tag.m_128454_("SupplyRefillAt").coerceAtMost(m_9236_().m_46467_() + 27L),
            )
        }
        val tires = tag.m_128469_("FrvTires")
        for (wheel in Wheel.entries) {
            val health = tires.m_128457_(wheel.name)
            // A missing, infinite or NaN tire value leaves the default health in place.
            if (tires.m_128441_(wheel.name) && !health.isInfinite() && !health.isNaN()) {
                f_19804_.m_135381_(TIRE_HEALTH[wheel.ordinal], health.coerceIn(0f, TIRE_MAX_HEALTH))
            }
            // Sink state is snapped to the loaded health so a flat tire loads already lowered.
            tireDrop[wheel.ordinal].reset(
                if (tireIsFlat(wheel)) FLAT_TIRE_DROP else 0f,
            )
        }
        // Without saved ammo the gun keeps its defaults and no reload is restored.
        if (!tag.m_128441_("FrvGunAmmo")) return
        f_19804_.m_135381_(GUN_AMMO, tag.m_128451_("FrvGunAmmo").coerceIn(0, ammoCapacity))
        f_19804_.m_135381_(GUN_RESERVE, tag.m_128451_("FrvGunReserve").coerceIn(0, SPARE_BELTS))
        if (tag.m_128441_("FrvGunRate")) {
            f_19804_.m_135381_(GUN_RATE, tag.m_128451_("FrvGunRate").coerceIn(FIRE_RATES.indices))
        }
        val reloadAt = if (tag.m_128441_("FrvGunReloadAt")) tag.m_128454_("FrvGunReloadAt") else -1L
        val freeReload = tag.m_128471_("FrvGunReloadFree")
        // A saved reload is resumed only if it could still complete: not the flamer, belt not
        // full, and a spare or free reload available.
        val retainRequest = !isFlamer && reloadAt >= 0L &&
            gunAmmo < BELT_CAPACITY &&
            (gunReserve > 0 || freeReload)
        freeGunReload = retainRequest && freeReload
        f_19804_.m_135381_(RELOAD_AT, if (retainRequest) reloadAt else -1L)
    }

    /**
     * The vehicle makes no step sounds.
     */
    override fun m_7355_(pos: BlockPos, state: BlockState) = Unit

    /**
     * Per-tick order: settle tire sink, record incoming velocity and steering, run the base tick,
     * then update window seats and stop any item use by the driver. The client then does its
     * cosmetic updates and returns; the server runs lights, horn and the variant's weapon tick.
     */
    override fun m_6075_() {
        // Settle flat tires before the chassis moves this tick.
        for (wheel in Wheel.entries) {
            // Flat tires sink toward 0.249 and repaired ones rise back to 0, on both sides.
            tireDrop[wheel.ordinal].update(
                if (tireIsFlat(wheel)) FLAT_TIRE_DROP else 0f,
                FLAT_TIRE_DROP,
            )
        }
        incomingVelocity = m_20184_()
        tickSteering()
        super.m_6075_()
        tickWindowSeats()
        (getNthEntity(0) as? Player)?.let { if (it.m_6117_()) it.m_5810_() }
        // The client only animates and records synced gun angles for interpolation; all weapon
        // logic is server-side.
        if (m_9236_().f_46443_) {
            tickSuspension()
            tickWheelSpin()
            previousGunAngles = currentGunAngles
            currentGunAngles = Vec2(f_19804_.m_135370_(GUN_YAW), f_19804_.m_135370_(GUN_PITCH))
            previousGunRecoil = currentGunRecoil
            currentGunRecoil = Vec2(f_19804_.m_135370_(GUN_RECOIL_YAW), f_19804_.m_135370_(GUN_RECOIL_PITCH))
            return
        }
        // Lights switch on below one light level and off only at a higher one.
        if (f_19797_ == 1 || f_19797_ % 5 == 0) {
            // Samples brightness 1.5 above the vehicle on the first tick and every 5 ticks after.
            // Lights come on below level 8 and stay on until it reaches 10, so brightness 8 or 9
            // keeps the current state.
            val ambient = m_9236_().m_46803_(BlockPos.m_274561_(m_20185_(), m_20186_() + 1.5, m_20189_()))
            val threshold = if (lightsOn) LIGHTS_OFF_AT else LIGHTS_ON_BELOW
            f_19804_.m_135381_(LIGHTS_ON, !isWreck && ambient < threshold)
        }
        // The driver's decoy input sounds the horn.
        if (!isWreck && getNthEntity(0) != null && decoyInputDown()) horn()
        (m_9236_() as? ServerLevel)?.let { if (isSupply) tickSupplyTurret(it) else tickGun(it) }
    }

    /**
     * Client-only suspension: each wheel casts down from 0.5 above to 0.57 below its tire sole and
     * springs toward the ground it finds. With no ground the wheel hangs at −0.2. The body then
     * follows 9.5% of the average wheel travel, or a fixed ride height in the air, minus a landing
     * dip.
     */
    private fun tickSuspension() {
        val chassis = Quaternionf()
            .rotationYXZ(radians(-getYaw(1f)), radians(getPitch(1f)), radians(getRoll(1f)))
        val pivot = rotateOffsetHeight.toDouble()
        val onGround = m_20096_()
        var average = 0f
        for (wheel in Wheel.entries) {
            val along = chassis.transform(
                Vector3f(
                    wheel.x.toFloat(),
                    (TIRE_TRAVEL_CENTER - pivot).toFloat(),
                    wheel.z.toFloat(),
                ),
            )
            val sole = m_20182_().m_82520_(along.x.toDouble(), pivot + along.y, along.z.toDouble())
            val hit = m_9236_().m_45547_(
                ClipContext(
                    sole.m_82520_(0.0, TIRE_PROBE_ABOVE_SOLE, 0.0),
                    sole.m_82520_(0.0, TIRE_PROBE_BELOW_SOLE, 0.0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this,
                ),
            )
            // Wheel target is the ground height relative to the sole, clamped to −0.21..0.23.
            val target = if (hit.m_6662_() == HitResult.Type.BLOCK) {
                (hit.m_82450_().f_82480_ - sole.f_82480_).toFloat()
            } else {
                TIRE_DROOP
            }.coerceIn(MAX_TIRE_COMPRESSION, MAX_TIRE_EXTENSION)
            wheelTravel[wheel.ordinal].update(target, MAX_TIRE_TRAVEL)
            average += wheelTravel[wheel.ordinal].position / Wheel.entries.size
        }
        // On the first grounded tick, the body dips by 0.24 times the previous downward speed,
        // capped at 0.14; falling at 0.5 gives 0.12.
        val landing = if (onGround && !wasGrounded) {
            (-lastVerticalSpeed * BODY_LANDING_RESPONSE).coerceIn(0.0, MAX_BODY_COMPRESSION).toFloat()
        } else {
            0f
        }
        bodyTravel.update((if (onGround) average * BODY_TIRE_RATIO else BODY_AIR_RIDE_HEIGHT) - landing, MAX_BODY_TRAVEL)
        wasGrounded = onGround
        lastVerticalSpeed = m_20184_().f_82480_
    }

    /**
     * Wheel position for rendering: ground-following travel plus the flat-tire tilt correction.
     */
    fun suspension(wheel: Wheel, partial: Float) =
        wheelTravel[wheel.ordinal].sample(partial) + tireTravelCorrection(wheel, partial)

    companion object {
        const val FUEL_CAPACITY = 800

        // True only for the entity in seat 0 of this vehicle type.
        @JvmStatic
        fun isDriving(entity: Entity?): Boolean {
            val vehicle = entity?.m_20202_() as? FrvEntity ?: return false
            return vehicle.getNthEntity(0) === entity
        }

        // True only for the current gunner of this vehicle type, so never for supply variants.
        @JvmStatic
        fun isOperatingMountedWeapon(entity: Entity?): Boolean {
            val vehicle = entity?.m_20202_() as? FrvEntity ?: return false
            return vehicle.isGunner(entity!!)
        }

        // Drivers and gunners are both treated as having their hands occupied.
        @JvmStatic
        fun blocksHeldItems(entity: Entity?) = isDriving(entity) || isOperatingMountedWeapon(entity)
        const val GUNNER_SEAT = 4
        private const val WINDOW_LEAN_STEP = 0.28f
        private const val WINDOW_LEAN_RETURN_STEP = 0.35f
        private const val WINDOW_VIEW_HALF_ARC = 135f
        private const val WINDOW_LEAN_DISTANCE = 1.02
        const val WINDOW_LEAN_RISE = 0.10
        private const val WINDOW_CLEARANCE = 0.16
        private const val CABIN_EYE_ABOVE_SEAT = 1.50
        const val BELT_CAPACITY = 100
        private const val SPARE_BELTS = 4
        private const val DEFAULT_RATE = 1
        // Selectable rates in rounds per minute; GUN_RATE indexes this array, and 1200/rpm gives
        // ticks per shot.
        private val FIRE_RATES = intArrayOf(450, 600, 750)
        private const val GUN_ERGONOMICS = 30.0
        private const val RECOIL_DRIFT_YAW = 20f
        private const val RECOIL_DRIFT_PITCH = 30f
        private const val PRONE_RECOIL_MULTIPLIER = 0.4f
        private const val RECOIL_DEGREES_PER_UNIT = 0.05f
        private const val RECOIL_REMAINING_PER_TICK = 0.68f
        private const val TRAVERSE_LIMIT = 45f
        private const val GUN_DEPRESSION_LIMIT = 20f
        private const val GUN_NAME = "frv_hmg"
        private const val MIN_GUN_ZERO_DEPTH = 6.0
        private const val MAX_IMPACT_STEPS = 40

        private val YAW_PIVOT = Vec3(0.0, 2.1954625, -0.62430375)
        private val PITCH_PIVOT = Vec3(0.0, 2.39991625, -0.5513275)
        private val MUZZLE = Vec3(0.0, 2.592, 0.407)
        private val CASING_PORT = Vec3(0.0475, 2.65, -0.29375)
        private val LAST_GUN_SHOT =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_244073_)
        private val LIGHTS_ON =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135035_)
        private val GUN_IMPACT =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135042_)
        private const val TIRE_MAX_HEALTH = 40f
        private const val TIRE_RADIUS = 0.588f
        private const val TIRE_HUB_HEIGHT = 0.599
        private const val WHEEL_RIM_RADIUS = 0.339f
        // Drop of a fully flat tire: tire radius minus rim radius, 0.588 − 0.339 = 0.249.
        private const val FLAT_TIRE_DROP = TIRE_RADIUS - WHEEL_RIM_RADIUS
        private const val FLAT_TIRE_GRIP = 0.32
        private const val FLAT_TIRE_DAMAGE_PER_METER = 145.0
        private const val CURB_TIRE_DAMAGE_PER_METER = 48.0
        private const val STEERING_LIMIT = 24f
        private const val STEERING_COUNTER = 5f
        private const val STEERING_RESPONSE = 0.35f
        private const val TIRE_TRAVEL_CENTER = 0.012
        private const val TIRE_PROBE_ABOVE_SOLE = 0.5
        private const val TIRE_PROBE_BELOW_SOLE = -0.57
        private const val TIRE_DROOP = -0.2f
        private const val MAX_TIRE_COMPRESSION = -0.21f
        private const val MAX_TIRE_EXTENSION = 0.23f
        private const val MAX_TIRE_TRAVEL = 0.24f
        private const val BODY_TIRE_RATIO = 0.095f
        private const val MAX_BODY_TRAVEL = 0.14f
        private const val MAX_BODY_COMPRESSION = 0.14
        private const val BODY_LANDING_RESPONSE = 0.24
        private const val BODY_AIR_RIDE_HEIGHT = 0.035f
        // One synced float per wheel, indexed by wheel ordinal.
        private val TIRE_HEALTH = Array(Wheel.entries.size) {
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135029_)
        }
        private const val LIGHTS_ON_BELOW = 8
        private const val LIGHTS_OFF_AT = 10

        private val GUNNER_EYE = Vec3(0.0, 2.8, -1.54)
        private val GUNNER_DOWNWARD_LEAN = Vec3(0.0, 0.32, 0.18)
        private val WINDOW_AIM_SEATS =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135028_)
        private val GUN_YAW =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135029_)
        private val GUN_PITCH =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135029_)
        private val GUN_RECOIL_YAW =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135029_)
        private val GUN_RECOIL_PITCH =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135029_)
        private val RECOIL_AXES = arrayOf(GUN_RECOIL_YAW, GUN_RECOIL_PITCH)
        private val FLAME_STATE =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135028_)
        private val GUN_AMMO =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135028_)
        private val CASES =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135028_)
        private const val SUPPLY_CAPACITY = 120
        private val GUN_RESERVE =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135028_)
        private val GUN_RATE =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_135028_)
        private val RELOAD_AT =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_244073_)
        private val ROOF_RELEASE =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_244073_)
        // Roof fold keyframes: times in seconds since release, paired with fold values, read by
        // roofFold.
        private val ROOF_TIMES = floatArrayOf(0.625f, 0.687f, 0.749f, 0.874f, 0.937f, 0.968f, 1f)
        private val ROOF_FOLD = floatArrayOf(16f, 15.7f, 13.5f, 5f, 1.3f, 0.3f, 0f)
        // A turret shot costs POWER_FULL credit; ROOF_TURRET_CREDIT is the per-tick refill.
        private const val ROOF_TURRET_CREDIT = 640
        private const val POWER_FULL = 1200
        private const val ROOF_TURRET_RANGE = 75.0
        private const val ROOF_TURRET_DAMAGE = 10f
        private const val ROOF_TURRET_VELOCITY = 10f
        private const val ROOF_TURRET_Y = 2.25341125
        private const val ROOF_TURRET_AXIS_Z = -0.909
        private const val ROOF_SOCKET_Z = 0.25564125
        private const val ROOF_RING_Y = 0.16527875
        private const val ROOF_STICK_LENGTH = 0.30647
        private const val ROOF_GUN_Y = 0.053319
        private const val ROOF_GUN_Z = 0.378259

        // Bisection steps for the roof elevation solver; 14 halvings of 180° leave about 0.011°.
        private const val ROOF_TURRET_SOLVER_STEPS = 14
        private val REFILL_AT =
            SynchedEntityData.m_135353_(FrvEntity::class.java, EntityDataSerializers.f_244073_)
    }
}
