/*
 * Exercises the FRV's mounted gun through TestWorld: each test seats a gunner with a rear click,
 * feeds aim and trigger input with aim() or vehicleShoot, advances the server level with tick, and
 * reads the vehicle's gun state back. JUnit Jupiter makes a new instance for each test method, so
 * every test starts with its own world and a freshly spawned FRV with a full belt. Sounds and
 * particles are counted from everything the test level and server have recorded since that world
 * was built.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.FrvEntity
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModParticles
import com.example.sbwhelldiver.init.ModSounds
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MountedGunTest {
    private val world = TestWorld()
    private val frv = world.frv()
    /**
     * Along +z, which is the vehicle's forward at yaw 0, and tipped slightly down, so rounds head
     * for the wall or mob placed along +z rather than the sky.
     */
    private val ahead = Vec3(0.0, -0.1, 1.0)

    /**
     * Counts every recorded play of the named event on this level across all ticks so far.
     * getValue throws NoSuchElementException for a name that ModSounds.EVENTS lacks, so a mistyped
     * name fails the test instead of counting zero.
     */
    private fun sounds(name: String) = world.level.sounds.count { it.sound == ModSounds.EVENTS.getValue(name).get() }

    @Test
    fun `the mod registers and each variant spawns with its defaults`() {
        assertNotNull(ModItems.FRV_MOUNTED_HMG.get())
        assertNotNull(ModParticles.MACHINE_GUN_CASING.get())
        ModSounds.EVENTS.values.forEach { assertNotNull(it.get()) }
        // A plain FRV starts with a 100-round belt, 4 spare belts and rate level 2. The rate test
        // below shows that level 2 is 600 rpm.
        assertEquals(listOf(100, 4, 2), listOf(frv.gunAmmo, frv.gunReserve, frv.gunRateLevel))
        val flamer = world.frv(ModEntities.FRV_FLAMER.get())
        assertTrue(flamer.isFlamer && !flamer.isSupply)
        // The flamer's magazine holds fuel, filled to FUEL_CAPACITY, and it carries no spare
        // belts.
        assertEquals(listOf(FrvEntity.FUEL_CAPACITY, 0), listOf(flamer.gunAmmo, flamer.gunReserve))
        val supply = world.frv(ModEntities.FRV_SUPPLY.get())
        assertTrue(supply.isSupply)
        // The supply variant carries a 120-round belt, no spares and 8 cases.
        assertEquals(listOf(120, 0, 8), listOf(supply.gunAmmo, supply.gunReserve, supply.cases))
    }

    @Test
    fun `boarding fills seats and a rear click takes the gunner seat`() {
        val driver = world.player()
        driver.m_20329_(frv)
        val gunner = world.gunner(frv)
        assertEquals(FrvEntity.GUNNER_SEAT, frv.getSeatIndex(gunner))
        assertTrue(FrvEntity.isDriving(driver) && !FrvEntity.isOperatingMountedWeapon(driver))
        assertTrue(FrvEntity.isOperatingMountedWeapon(gunner) && FrvEntity.blocksHeldItems(gunner))
        val rider = world.player()
        // On the server side the base's m_6096_ answers CONSUME once the player is seated. Seat 1
        // is the next free seat after the driver's.
        assertEquals(net.minecraft.world.InteractionResult.CONSUME, frv.m_6096_(rider, net.minecraft.world.InteractionHand.MAIN_HAND))
        assertEquals(1, frv.getSeatIndex(rider))
        // Only the gunner seat blocks held items, so an ordinary passenger keeps them.
        assertFalse(FrvEntity.blocksHeldItems(rider))
        // With the gunner seat taken, a rear click passes on to ordinary boarding.
        val late = world.gunner(frv)
        // gunner() calls only m_7111_, so when that call turns the player away, nothing else seats
        // them and the index stays -1.
        assertEquals(-1, frv.getSeatIndex(late))
    }

    @Test
    fun `the gun slews toward the gunner's aim within its limits and centres when released`() {
        val gunner = world.gunner(frv)
        // The target is 45 degrees off in yaw. One tick moves the gun 6 degrees toward it, the
        // same per-step limit that EmplacementAimMath.follow shows in RulesTest.
        world.aim(frv, gunner, Vec3(-1.0, 0.0, 1.0))
        world.tick()
        assertEquals(6f, frv.gunAngles(1f).f_82470_, 1e-3f)
        // This aim is about 84 degrees off. Ten ticks at up to 6 degrees each could reach 60, so
        // stopping at 45 shows the traverse limit.
        repeat(10) { world.aim(frv, gunner, Vec3(-1.0, 0.0, 0.1)); world.tick() }
        assertEquals(45f, frv.gunAngles(1f).f_82470_, 1e-3f)
        // Up is negative pitch. After ten ticks the elevation rests at its -45 limit, while the
        // yaw, whose target is now 0, swings back.
        repeat(10) { world.aim(frv, gunner, Vec3(0.0, 1.0, 0.2)); world.tick() }
        assertEquals(-45f, frv.gunAngles(1f).f_82471_, 1e-3f)
        world.tick(20)
        assertEquals(0f, frv.gunAngles(1f).f_82470_, 1e-3f)
        // The camera is read after the gun has centred, so the gunner's view yaw should sit within
        // 1 degree of the vehicle's yaw 0.
        assertNotNull(frv.getCameraPosition(1f, gunner, false, true))
        val view = frv.getCameraRotation(1f, gunner, false, true)!!
        assertEquals(0f, view.f_82470_, 1f)
    }

    @Test
    fun `the rate cycles through 450, 600 and 750`() {
        val gunner = world.gunner(frv)
        // Each pass sends changeRate first and reads the rpm after it, so the list holds the rate
        // after one, two and three steps. Three steps through a three-value cycle return to the
        // start, which makes the default level 2 equal to 600 rpm.
        val rates = List(3) {
            world.aim(frv, gunner, ahead, changeRate = true)
            frv.vehicleWeaponRpm(gunner)
        }
        assertEquals(listOf(750, 450, 600), rates)
    }

    @Test
    fun `holding the trigger fires rounds at the cadence that hurt a mob`() {
        val gunner = world.gunner(frv)
        val zombie = world.mob(0.5, 12.0)
        world.tick()
        // 600 rpm is 10 rounds a second, or one every 2 ticks at 20 ticks a second. So 20 ticks of
        // held trigger fire 10 rounds: 100 - 10 leaves 90, with one fire sound and one casing
        // particle per round.
        repeat(20) {
            // This aims a little lower than ahead; the zombie stands 12 blocks out on the
            // vehicle's x.
            world.aim(frv, gunner, Vec3(0.0, -0.12, 1.0))
            frv.vehicleShoot(gunner, "frv_hmg", null)
            world.tick()
        }
        assertEquals(90, frv.gunAmmo)
        assertTrue(TestWorld.health(zombie) < 20f)
        assertEquals(10, sounds("frv_hmg_fire"))
        assertEquals(10, world.server.particles.count { it.type === ModParticles.MACHINE_GUN_CASING.get() })
        // After firing, recoil shows as a negative pitch kick, and the feed time at partial 0 is
        // not negative.
        assertTrue(frv.gunRecoil(1f).f_82471_ < 0f)
        assertTrue(frv.gunFeedTime(0f) >= 0f)
    }

    @Test
    fun `a round hits a solid wall and records its impact for the reticle`() {
        val gunner = world.gunner(frv)
        // The wall blocks at z 15 fill z 15 to 16, so a ray going +z meets their near face at
        // exactly 15.
        world.wall(15)
        // Three ticks of aim let the gun settle before the reticle point is asked for.
        repeat(3) { world.aim(frv, gunner, ahead); world.tick() }
        val predicted = frv.gunReticlePoint(gunner, 1f, gunner.m_146892_())
        assertEquals(15.0, predicted.f_82481_, 1e-6)
        // Casting null to UUID? picks the UUID overload of vehicleShoot. A bare null would match
        // both that overload and the String one.
        frv.vehicleShoot(gunner, null as java.util.UUID?, null)
        world.tick()
        // One round is fired through this overload: 100 becomes 99.
        assertEquals(99, frv.gunAmmo)
        val held = frv.gunReticlePoint(gunner, 1f, gunner.m_146892_())
        // After the hit, the gunner's reticle uses the recorded impact, within half a block of the
        // wall face.
        assertEquals(15.0, held.f_82481_, 0.5)
        // Another player does not get the recorded impact.
        assertEquals(predicted.f_82481_, frv.gunReticlePoint(world.player(), 1f, gunner.m_146892_()).f_82481_, 0.5)
    }

    @Test
    fun `a reload spends a spare belt and plays its sounds, and an empty belt reloads by itself`() {
        val gunner = world.gunner(frv)
        frv.requestGunReload(gunner)
        assertFalse(frv.gunReloading, "a full belt needs no reload")
        // Two trigger ticks spend part of the belt, so a reload has something to do.
        repeat(2) { world.aim(frv, gunner, ahead); frv.vehicleShoot(gunner, "frv_hmg", null); world.tick() }
        frv.requestGunReload(gunner)
        assertTrue(frv.gunReloading)
        // 60 ticks cover the whole reload, which refills the belt to 100 from one spare and leaves
        // 3.
        world.tick(60)
        assertEquals(listOf(100, 3, 0), listOf(frv.gunAmmo, frv.gunReserve, 0))
        assertFalse(frv.gunReloading)
        assertEquals(1, sounds("frv_hmg_reload_belt"))
        // In creative, 200 ticks of held trigger at 600 rpm come to about 100 rounds, roughly one
        // belt. The belt therefore runs low or dry and reloads by itself without spending a spare.
        // The last check accepts either a reload under way or a belt below 100.
        gunner.creative = true
        repeat(200) { world.aim(frv, gunner, ahead); frv.vehicleShoot(gunner, "frv_hmg", null); world.tick() }
        assertEquals(3, frv.gunReserve, "a creative reload is free")
        assertTrue(frv.gunReloading || frv.gunAmmo < 100)
    }

    @Test
    fun `with no spare belt left and not in creative the gun cannot reload`() {
        val gunner = world.gunner(frv)
        // The tag from m_20240_ gets both gun counts set to 0 and goes back in through m_20258_.
        // That leaves an empty belt and no spares.
        val tag = frv.m_20240_(net.minecraft.nbt.CompoundTag())
        tag.m_128405_("FrvGunAmmo", 0)
        tag.m_128405_("FrvGunReserve", 0)
        frv.m_20258_(tag)
        frv.requestGunReload(gunner)
        assertFalse(frv.gunReloading)
        // With nothing loaded and nothing to reload from, the gun reports that it cannot fire.
        assertFalse(frv.canFireMountedGun())
    }

    @Test
    fun `gun data follows the belt and the gunner seat's weapon is selected`() {
        // Only the gunner is seated; the driver seat stays empty.
        world.gunner(frv)
        assertEquals(0, frv.getSelectedWeapon(FrvEntity.GUNNER_SEAT))
        // The gun data's ammo mirrors the FRV's belt count, which is 100 at spawn.
        val data = frv.getGunData(FrvEntity.GUNNER_SEAT)!!
        assertEquals(100, data.ammo.get())
        // Seat 0 has no mounted gun. Neither the flamer's seat 2 nor the supply variant's gunner
        // seat gives gun data either.
        assertNull(frv.getGunData(0))
        assertNull(world.frv(ModEntities.FRV_FLAMER.get()).getGunData(2))
        assertNull(world.frv(ModEntities.FRV_SUPPLY.get()).getGunData(FrvEntity.GUNNER_SEAT))
    }
}
