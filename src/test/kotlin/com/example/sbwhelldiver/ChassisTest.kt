/*
 * Drives a single FRV in a test world through tire damage, crashes, window aiming, lights, the
 * horn, saving, exits, client-side wheel motion and the side effects of driving. JUnit builds a
 * new instance for each test, so each one gets its own TestWorld and FRV from the fields, and a
 * flat tire never carries over. Tire readings go through healths(), which lists them in
 * Wheel.entries order.
 */
package com.example.sbwhelldiver

import com.atsuishio.superbwarfare.init.ModDamageTypes
import com.atsuishio.superbwarfare.network.message.receive.ClientIndicatorMessage
import com.example.sbwhelldiver.entity.FrvEntity
import com.example.sbwhelldiver.entity.FrvEntity.Wheel
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.tacz.guns.api.item.IGun
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.game.ClientboundSoundPacket
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.InteractionHand
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.MoverType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import net.minecraftforge.fml.ModList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChassisTest {
    private val world = TestWorld()
    private val frv = world.frv()
    private fun healths() = Wheel.entries.map(frv::tireHealth)

    /** A player beside the left front tire, looking at its hub. */
    private fun tireShooter() = world.player(3.5, 2.2).also { it.m_146922_(90f); it.m_146926_(40f) }

    @Test
    fun `an aimed hit flattens a tire, tells the shooter, and spares the hull`() {
        val shooter = tireShooter()
        // The shooter stands at x 3.5, looking toward -x and 40 degrees down at the left front
        // hub. A 50 hit on that tire's 40 health leaves it at 0, and the 10 over is not passed to
        // the hull, which stays at 300.
        assertTrue(frv.m_6469_(DamageSource(DamageTypes.PLAYER_ATTACK, shooter, shooter), 50f))
        assertEquals(listOf(0f, 40f, 40f, 40f), healths())
        assertTrue(frv.tireIsFlat(Wheel.LEFT_FRONT))
        assertEquals(300f, frv.health)
        assertTrue(shooter.f_8906_.sent.any { it is ClientboundSoundPacket })
        assertTrue(shooter.f_8906_.sent.contains(ClientIndicatorMessage(3, 5)))
        assertEquals(1, world.level.sounds.count { it.sound == SoundEvents.f_11937_ })
        // This hit lands on the hull because the tire is already flat, and it adds no second burst
        // sound.
        frv.m_6469_(DamageSource(DamageTypes.PLAYER_ATTACK, shooter, shooter), 5f)
        assertEquals(295f, frv.health, "a flat tire passes hits to the hull")
        assertEquals(1, world.level.sounds.count { it.sound == SoundEvents.f_11937_ })
    }

    @Test
    fun `explosions and hits on the body spare the tires`() {
        // Neither the explosion nor a hit from a player looking 30 degrees up beside the hull is
        // placed on a tire: 300 less 30 and 10 gives 260.
        frv.m_6469_(DamageSource(ModDamageTypes.CUSTOM_EXPLOSION, frv, null), 30f)
        val above = world.player(3.5, 0.5).also { it.m_146922_(90f); it.m_146926_(-30f) }
        frv.m_6469_(DamageSource(DamageTypes.PLAYER_ATTACK, above, above), 10f)
        assertEquals(listOf(40f, 40f, 40f, 40f), healths())
        assertEquals(260f, frv.health)
    }

    @Test
    fun `a crash damages the struck end's tires, a hard landing all four, a graze none`() {
        // The front of the 2.8 wide box sits 1.4 ahead of the center at z 8.5, so at 9.9. A 2.5
        // move would take it to 12.4, into the wall at z 12, so the struck end's pair, the first
        // two entries, take the damage.
        frv.m_6034_(0.5, 0.0, 8.5)
        world.wall(12)
        frv.vMove(MoverType.SELF, Vec3(0.0, 0.0, 2.5))
        assertEquals(listOf(true, true, false, false), healths().map { it < 40f })
        val afterCrash = healths()
        // Clearing the cooldown left by the crash means the short move is spared only because it
        // touches nothing.
        frv.collisionCoolDown = 0
        frv.vMove(MoverType.SELF, Vec3(0.0, 0.0, 0.03))
        assertFalse(frv.f_19862_)
        assertEquals(afterCrash, healths())
        frv.m_6034_(0.5, 1.0, 0.5)
        frv.vMove(MoverType.SELF, Vec3(0.0, -1.8, 0.0))
        assertTrue(healths().zip(afterCrash).all { (now, before) -> now < before })
    }

    @Test
    fun `a crash during the collision cooldown spares the tires`() {
        frv.m_6034_(0.5, 0.0, 8.5)
        world.wall(12)
        // With the cooldown still counting, the same 2.5 move into z 12 leaves all four tires at
        // 40.
        frv.collisionCoolDown = 3
        frv.vMove(MoverType.SELF, Vec3(0.0, 0.0, 2.5))
        assertEquals(listOf(40f, 40f, 40f, 40f), healths())
    }

    @Test
    fun `a flat tire sags and tilts the chassis, shrinks its hitbox and makes the vehicle slip`() {
        val shooter = tireShooter()
        frv.m_6469_(DamageSource(DamageTypes.PLAYER_ATTACK, shooter, shooter), 50f)
        world.tick(20)
        // One flat wheel of four gives a quarter of the full sag, 0.249 / 4 ≈ 0.062, reached
        // within 20 ticks. The tilt shows as a positive x rotation.
        assertEquals(0.249f / 4, frv.chassisSag(1f), 1e-3f)
        assertTrue(frv.tireChassisRotation(1f).x > 0f)
        val box = frv.obb.first { it.transform == Wheel.LEFT_FRONT.transform }.obb
        // The flat wheel's box no longer reaches half a block below its center, while the healthy
        // right front's still does.
        assertFalse(box.contains(Vec3(box.center.x, box.center.y - 0.5, box.center.z)))
        val healthy = frv.obb.first { it.transform == Wheel.RIGHT_FRONT.transform }.obb
        assertTrue(healthy.contains(Vec3(healthy.center.x, healthy.center.y - 0.5, healthy.center.z)))
        val start = frv.m_20182_()
        // That is 0.3 − 0.02448 = 0.27552 blocks actually moved.
        frv.m_6478_(MoverType.SELF, Vec3(0.0, 0.0, 0.3))
        // Without throttle the flat tire drags: 0.3 · 0.68 · 0.12 of the move is taken back.
        assertEquals(0.3 - 0.3 * 0.68 * 0.12, frv.m_20189_() - start.f_82481_, 1e-6)
    }

    @Test
    fun `a window rider holding a gun leans out as far as the window allows`() {
        // The second of two seated players is the window rider here, and a mounted HMG in hand
        // counts as a gun.
        val (_, rider) = world.seated(frv, 2)
        rider.m_21008_(InteractionHand.MAIN_HAND, ItemStack(ModItems.FRV_MOUNTED_HMG.get()))
        assertTrue(frv.setWindowAimInput(rider, true))
        world.tick(5)
        assertEquals(1f, frv.passengerWindowLean(rider, 1f))
        assertEquals(-1, frv.windowSide(rider))
        // Turning to yaw -90 is clamped by the seat's turn hook to -45.
        rider.m_146922_(-90f)
        frv.m_7340_(rider)
        assertEquals(-45f, rider.m_146908_(), 1e-3f)
        frv.setWindowAimInput(rider, false)
        world.tick(5)
        assertEquals(0f, frv.passengerWindowLean(rider, 1f))
        // Stone beside the rider's window cuts the lean to about 0.77 of full.
        for (z in -1..1) for (y in 0..3) world.level.m_46597_(BlockPos(-2, y, z), BlockState.STONE)
        frv.setWindowAimInput(rider, true)
        world.tick(5)
        assertEquals(0.77f, frv.passengerWindowLean(rider, 1f), 0.02f)
    }

    @Test
    fun `only gun holders aim from windows, TACZ guns only while TACZ is loaded`() {
        val (_, rider) = world.seated(frv, 2)
        // Neither an empty hand nor an IGun item passes while "tacz" is missing from the mod list.
        // The finally block removes it again so later tests see it missing.
        assertFalse(frv.setWindowAimInput(rider, true))
        rider.m_21008_(InteractionHand.MAIN_HAND, ItemStack(object : Item(Properties()), IGun {}))
        assertFalse(frv.setWindowAimInput(rider, true))
        ModList.get().loaded += "tacz"
        try {
            assertTrue(frv.setWindowAimInput(rider, true))
        } finally {
            ModList.get().loaded -= "tacz"
        }
    }

    @Test
    fun `lights come on in the dark and go off only once it is bright`() {
        // Brightness 8 and 9 keep whatever state the lights are in.
        for ((light, on) in listOf(3 to true, 9 to true, 10 to false, 8 to false)) {
            // The order matters: 9 follows 3, so the lights stay on, and 8 follows 10, so they
            // stay off. Five ticks at each level give them time to respond.
            world.level.light = light
            world.tick(5)
            assertEquals(on, frv.lightsOn, "at light $light")
        }
    }

    @Test
    fun `the driver's decoy key sounds the horn`() {
        // With no one seated the key does nothing; the horn sounds only once a driver sits.
        frv.decoyInput = true
        world.tick()
        val horn = com.atsuishio.superbwarfare.init.ModSounds.VEHICLE_HORN.get()
        assertFalse(world.level.sounds.any { it.sound == horn })
        world.seated(frv, 1)
        world.tick()
        assertTrue(world.level.sounds.any { it.sound == horn })
    }

    @Test
    fun `saving and loading keep tires, ammo, reserve, rate, reload and supply state`() {
        val gunner = world.gunner(frv)
        // Three shots over three ticks, the first also stepping the rate level, give ammo and rate
        // something to save.
        repeat(3) { world.aim(frv, gunner, Vec3(0.0, 0.0, 1.0), changeRate = it == 0); frv.vehicleShoot(gunner, "frv_hmg", null); world.tick() }
        // In creative the reload takes no spare belt. The copy, saved mid-reload, finishes it 61
        // ticks later with the reserve still at 4.
        gunner.creative = true
        frv.requestGunReload(gunner)
        frv.m_6469_(DamageSource(DamageTypes.PLAYER_ATTACK, tireShooter(), null), 15f)
        val tag = frv.m_20240_(CompoundTag())
        val copy = ModEntities.FRV.get().m_20615_(world.level)!!.also { it.m_20258_(tag) }
        assertEquals(Wheel.entries.map(frv::tireHealth), Wheel.entries.map(copy::tireHealth))
        assertEquals(listOf(frv.gunAmmo, frv.gunReserve, frv.gunRateLevel), listOf(copy.gunAmmo, copy.gunReserve, copy.gunRateLevel))
        assertTrue(copy.gunReloading)
        world.level.m_7967_(copy)
        world.tick(61)
        assertEquals(4, copy.gunReserve, "the free reload stays free")

        val supply = world.frv(ModEntities.FRV_SUPPLY.get())
        val looter = world.player(0.5, -3.0)
        // One click takes a case, leaving 7, and sets refillAt; both must survive a save and load.
        supply.m_7111_(looter, looter.m_20182_().m_82546_(supply.m_20182_()), InteractionHand.MAIN_HAND)
        val loaded = ModEntities.FRV_SUPPLY.get().m_20615_(world.level)!!.also { it.m_20258_(supply.m_20240_(CompoundTag())) }
        assertEquals(7, loaded.cases)
        assertEquals(supply.refillAt, loaded.refillAt)
    }

    @Test
    fun `riders get off at their seat's exit, or the mirrored one when it is blocked`() {
        val driver = world.seated(frv, 1).single()
        driver.m_8127_()
        // The driver's exit is at (2.7, 0, 0.7). Stone at x 2 from y 0 to 2 blocks it, and the
        // rider then lands at (-1.7, 0, 0.7), mirrored about x 0.5, the midpoint of the two.
        assertEquals(0.0, driver.m_20182_().m_82554_(Vec3(2.7, 0.0, 0.7)), 1e-6)
        for (y in 0..2) world.level.m_46597_(BlockPos(2, y, 0), BlockState.STONE)
        driver.m_20329_(frv)
        driver.m_8127_()
        assertEquals(0.0, driver.m_20182_().m_82554_(Vec3(-1.7, 0.0, 0.7)), 1e-6)
    }

    @Test
    fun `on a client the wheels spin, steer and spring as the vehicle drives`() {
        val client = TestWorld(client = true)
        val car = client.frv()
        val driver = Player(client.level).also { client.level.m_7967_(it); it.m_20329_(car) }
        client.tick(60)
        // At rest the body settles at 0.095 of the mean wheel travel.
        assertEquals(0.095f * car.suspension(Wheel.LEFT_REAR, 1f), car.heave(1f), 1e-5f)
        car.upInput = true
        car.leftInput = true
        client.tick(20)
        assertTrue(car.m_20189_() > 1.0)
        assertTrue(car.wheelSpin(Wheel.LEFT_FRONT, 1f) != 0f)
        assertTrue(car.steer(1f) > 20f)
        assertNotEquals(0f, car.suspension(Wheel.LEFT_REAR, 1f))
        assertTrue(car.m_146908_() < 0f)
        assertTrue(FrvEntity.isDriving(driver))
    }

    @Test
    fun `the engine runs with a driver, energy never drains, soft ground is flattened where loaded, and no steps sound`() {
        assertFalse(frv.engineRunning())
        val driver = world.seated(frv, 1).single()
        assertTrue(frv.engineRunning())
        frv.consumeEnergy(100)
        assertEquals(Int.MAX_VALUE, frv.energy)
        // The driver starts using an item, and the next tick of driving ends that use.
        driver.m_6672_(InteractionHand.MAIN_HAND)
        for (x in -3..3) for (z in -3..3) world.level.m_46597_(BlockPos(x, 0, z), BlockState.GRASS)
        // Marking chunk 0, 0 unloaded keeps the grass under the wheels in place. Once cleared, 30
        // ticks of driving turn the grass at (1, 0, 2) to air.
        world.level.m_7726_().unloaded += 0 to 0
        frv.upInput = true
        world.tick()
        assertFalse(driver.m_6117_())
        assertEquals(BlockState.GRASS, world.level.m_8055_(BlockPos(1, 0, 2)))
        world.level.m_7726_().unloaded.clear()
        world.tick(30)
        assertEquals(BlockState.AIR, world.level.m_8055_(BlockPos(1, 0, 2)))
        assertTrue(world.level.sounds.none { it.sound == SoundEvents.STONE_STEP })
    }
}
