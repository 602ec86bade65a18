/*
 * Checks the rules around the mounted gun one at a time: EmplacementAimMath's conversion between
 * angles and directions and its slewing, which gun inputs the FRV drops, how a sentry round treats
 * the vehicle that fired it, and how loading a saved tag clamps counts and screens tire values.
 * Each test builds what it needs in its own TestWorld.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.EmplacementAimMath
import com.example.sbwhelldiver.entity.FrvEntity.Wheel
import com.example.sbwhelldiver.entity.SentryBulletEntity
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    private val world = TestWorld()

    @Test
    fun `aim angles invert directions and slewing lands exactly on its target`() {
        // Going from direction back to angles must return the same yaw 30 and pitch -20.
        val angles = EmplacementAimMath.angles(EmplacementAimMath.direction(30f, -20f))
        assertEquals(30f, angles.f_82470_, 1e-4f)
        assertEquals(-20f, angles.f_82471_, 1e-4f)
        // From 0 toward 10, one step moves at most 6 degrees, here to 6. From 5 toward 9.5 the gap
        // is under 6, so the step lands on 9.5 exactly instead of overshooting.
        assertEquals(6f, EmplacementAimMath.follow(0f, 10f, false, 30.0))
        assertEquals(9.5f, EmplacementAimMath.follow(5f, 9.5f, false, 30.0))
        // With wrapping on, going from 170 to -170 is 20 degrees across 180 rather than 340 back
        // through 0. One step of 6 therefore gives 176.
        assertEquals(176f, EmplacementAimMath.follow(170f, -170f, true, 30.0), "the short way over 180")
    }

    @Test
    fun `gun input from non-gunners, wrecks or with broken numbers is ignored`() {
        val frv = world.frv()
        val gunner = world.gunner(frv)
        val stranger = world.player()
        world.aim(frv, stranger, Vec3(-1.0, 0.0, 1.0))
        // The gunner's own input carries a NaN float and is dropped as a whole. The gun stays at
        // yaw 0, and changeRate leaves the rate at level 2.
        frv.acceptGunInput(gunner, Float.NaN, 0f, Vec3.f_82478_, changeRate = true, optic = false)
        world.tick()
        assertEquals(0f, frv.gunAngles(1f).f_82470_)
        assertEquals(2, frv.gunRateLevel)
        // Neither a shot from a non-gunner nor one naming a weapon other than frv_hmg spends a
        // round.
        frv.vehicleShoot(stranger, "frv_hmg", null)
        frv.vehicleShoot(gunner, "other_gun", null)
        world.tick()
        assertEquals(100, frv.gunAmmo)
    }

    @Test
    fun `a round passes the firing vehicle's riders and hurts the next mob`() {
        val frv = world.frv()
        val rider = world.seated(frv, 1).single()
        val zombie = world.mob(0.5, 6.0)
        val bullet = ModEntities.SENTRY_BULLET.get().m_20615_(world.level) as SentryBulletEntity
        // Marking the FRV as the emitter lets the round pass through the vehicle and its rider.
        bullet.setEmitterId(frv.m_19879_())
        bullet.setDamage(5f)
        bullet.m_146884_(Vec3(0.5, 1.0, -3.0))
        bullet.m_6686_(0.0, 0.0, 1.0, 3f, 0f)
        world.level.m_7967_(bullet)
        // The round starts 3.5 blocks behind the FRV and travels +z past its rider to the zombie
        // at z 6. The rider stays at 20, the hull stays at 300, and the zombie loses 5: 20 - 5 =
        // 15.
        world.tick(4)
        assertEquals(20f, TestWorld.health(rider))
        assertEquals(300f, frv.health)
        assertEquals(15f, TestWorld.health(zombie))
        assertTrue(bullet.isRemoved)
    }

    @Test
    fun `loading clamps counts and ignores broken tire values`() {
        val supply = world.frv(ModEntities.FRV_SUPPLY.get())
        val tag = supply.m_20240_(CompoundTag())
        // 50 cases exceed the supply variant's 8, and 999 rounds exceed its 120-round belt; both
        // come back clamped.
        tag.m_128405_("SupplyCases", 50)
        tag.m_128405_("FrvGunAmmo", 999)
        // A NaN tire value is ignored, so the wheel keeps 40. The value -4 is read, and the wheel
        // comes back flat.
        tag.m_128469_("FrvTires").m_128350_(Wheel.LEFT_REAR.name, Float.NaN)
        tag.m_128469_("FrvTires").m_128350_(Wheel.RIGHT_REAR.name, -4f)
        supply.m_20258_(tag)
        assertEquals(8, supply.cases)
        assertEquals(120, supply.gunAmmo)
        assertEquals(40f, supply.tireHealth(Wheel.LEFT_REAR))
        assertTrue(supply.tireIsFlat(Wheel.RIGHT_REAR))
        assertFalse(supply.gunReloading)
    }
}
