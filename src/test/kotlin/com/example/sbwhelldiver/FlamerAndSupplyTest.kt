/*
 * Exercises the flamer and supply variants: flamer fuel, jets, reticle and wreck blast; the flame
 * clock on its own; the roof turret's choice of targets and line of sight; the hostility rule; and
 * the rear rack and door refill. Each test builds its vehicles in a fresh TestWorld, and
 * FrvEntityFuel at the end names the full tank for the fuel count.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.CombatHostility
import com.example.sbwhelldiver.entity.FlameClock
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import com.example.sbwhelldiver.init.ModSounds
import net.minecraft.nbt.CompoundTag
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlamerAndSupplyTest {
    private val world = TestWorld()

    @Test
    fun `the flamer burns fuel in jets that hurt and ignite a mob, and goes out when released`() {
        val flamer = world.frv(ModEntities.FRV_FLAMER.get())
        // Two players fill seats 0 and 1 first, so the new player lands in seat 2, from which aim
        // input drives the flame.
        world.seated(flamer, 2)
        val gunner = world.player().also { it.m_20329_(flamer) }
        assertEquals(2, flamer.getSeatIndex(gunner))
        val zombie = world.mob(0.5, 5.5)
        // Over ten ticks the clock ignites on the first and fires on the third, fifth, seventh and
        // ninth. Four jets at 2 fuel each give full − 8.
        repeat(10) { world.aim(flamer, gunner, Vec3(0.0, -0.2, 1.0), trigger = true); world.tick() }
        assertEquals(FlameClock.State.BURNING, flamer.flameState)
        assertEquals(FrvEntityFuel.full - 2 * 4, flamer.gunAmmo)
        assertTrue(TestWorld.health(zombie) < 20f && zombie.m_6060_())
        world.aim(flamer, gunner, Vec3(0.0, -0.2, 1.0), trigger = false)
        world.tick()
        assertEquals(FlameClock.State.OFF, flamer.flameState)
    }

    @Test
    fun `the flame clock gives no jets without fuel or trigger`() {
        val clock = FlameClock()
        // Fuel 1 is below FUEL_PER_JET, 2. At time 2 the clock ignites and sets the next jet for
        // 4; 4 fires and moves it to 6; 5 is too early; releasing at 6 turns the flame off.
        assertFalse(clock.advance(1, true, true, 1))
        assertEquals(FlameClock.State.OFF, clock.state)
        assertFalse(clock.advance(2, true, true, 100), "the first tick only ignites")
        assertEquals(FlameClock.State.IGNITING, clock.state)
        assertTrue(clock.advance(4, true, true, 100))
        assertFalse(clock.advance(5, true, true, 100))
        assertFalse(clock.advance(6, false, true, 100))
        assertEquals(FlameClock.State.OFF, clock.state)
    }

    @Test
    fun `the flamer's reticle ends where the flame meets a block`() {
        val flamer = world.frv(ModEntities.FRV_FLAMER.get())
        world.wall(5)
        // The wall at z 5 is inside the flame's 8 block reach, so the reticle ends on it rather
        // than at full range.
        val point = flamer.gunReticlePoint(world.player(), 1f, Vec3.f_82478_)
        assertEquals(5.0, point.f_82481_, 1e-6)
    }

    @Test
    fun `a wrecked flamer kills its riders and its tank blows once`() {
        val flamer = world.frv(ModEntities.FRV_FLAMER.get())
        val rider = world.seated(flamer, 1).single()
        val near = world.mob(4.0, 0.5)
        // 1000 damage wrecks the flamer, kills its rider and blows the tank. frvTank scales from
        // radius 3 and damage 10 when empty to radius 8 and damage 40 when full, so a target 4
        // blocks from the center of a full blast takes 40 × (1 − 4/8) = 20.
        flamer.m_6469_(DamageSource(DamageTypes.PLAYER_ATTACK, null, null), 1000f)
        assertTrue(flamer.isWreck)
        assertFalse(rider.m_6084_())
        assertEquals(0, flamer.gunAmmo)
        val after = TestWorld.health(near)
        assertTrue(after < 20f)
        // A later destroy must not hurt the nearby mob a second time.
        flamer.destroy()
        assertEquals(after, TestWorld.health(near))
    }

    @Test
    fun `the roof turret shoots hostile mobs it can see and leaves others alone`() {
        val supply = world.frv(ModEntities.FRV_SUPPLY.get())
        world.seated(supply, 1)
        val pig = world.mob(0.5, 12.0, EntityType.PIG)
        // A pig 12 blocks ahead is not hostile, so 30 ticks leave the 120 rounds untouched; the
        // zombie 14 blocks behind then draws fire.
        world.tick(30)
        assertEquals(120, supply.gunAmmo)
        val zombie = world.mob(0.5, -14.0)
        world.tick(60)
        assertTrue(supply.gunAmmo < 120)
        assertTrue(TestWorld.health(zombie) < 20f)
        assertEquals(20f, TestWorld.health(pig))
        assertTrue(world.level.sounds.any { it.sound == ModSounds.EVENTS.getValue("frv_supply_fire").get() })
        // These are two sample points of the arm's pitch: -30 gives 10 and 60 gives 50.
        assertEquals(10f, supply.roofArmPitch(-30f))
        assertEquals(50f, supply.roofArmPitch(60f))
    }

    @Test
    fun `hostility means a monster or a mob targeting the driver`() {
        val driver = world.player()
        val pig = world.mob(0.0, 0.0, EntityType.PIG)
        // A zombie counts as hostile even with no driver. A pig counts only after targeting the
        // driver, and never when the driver is null.
        assertTrue(CombatHostility.isHostileTo(world.mob(0.0, 0.0), null))
        assertFalse(CombatHostility.isHostileTo(pig, driver))
        pig.m_6710_(driver)
        assertTrue(CombatHostility.isHostileTo(pig, driver))
        assertFalse(CombatHostility.isHostileTo(pig, null))
    }

    @Test
    fun `a turret behind a wall holds fire`() {
        val supply = world.frv(ModEntities.FRV_SUPPLY.get())
        world.seated(supply, 1)
        // A wall across z -5 blocks the turret's line of sight to the zombie at z -14.
        world.wall(-5, -12..12)
        world.mob(0.5, -14.0)
        world.tick(30)
        assertEquals(120, supply.gunAmmo)
    }

    @Test
    fun `the rear rack hands out cases one wait apart, and a door tops up the turret`() {
        val supply = world.frv(ModEntities.FRV_SUPPLY.get())
        val looter = world.player(0.5, -3.0)
        val click = { supply.m_7111_(looter, looter.m_20182_().m_82546_(supply.m_20182_()), InteractionHand.MAIN_HAND) }
        assertEquals(InteractionResult.SUCCESS, click())
        assertEquals(7, supply.cases)
        assertEquals(1, looter.m_150109_().m_18947_(ModItems.AMMO_CASE.get()))
        assertTrue(world.level.sounds.any { it.sound == SoundEvents.f_12019_ })
        // A click during the wait answers CONSUME and hands out nothing.
        assertEquals(InteractionResult.CONSUME, click())
        assertEquals(7, supply.cases)
        world.tick(7)
        assertTrue(world.level.sounds.any { it.sound == ModSounds.EVENTS.getValue("frv_supply_refill").get() })
        world.tick(20)
        // With every slot holding an HMG, which stacks to 1, the next case drops at the player's
        // feet as one item entity.
        looter.m_150109_().items.fill(ItemStack(ModItems.FRV_MOUNTED_HMG.get()))
        assertEquals(InteractionResult.SUCCESS, click())
        assertEquals(1, world.level.m_45976_(ItemEntity::class.java, AABB(-5.0, -1.0, -5.0, 5.0, 3.0, 5.0)).size)

        val door = world.player(2.5, -1.0).also { it.m_146922_(90f) }
        // Loading a save with FrvGunAmmo rewritten to 40 leaves the turret part empty. The player
        // at the door, x 2.5 facing -x, then tops it up to 120.
        val tag = supply.m_20240_(CompoundTag()).also { it.m_128405_("FrvGunAmmo", 40) }
        supply.m_20258_(tag)
        world.tick(27)
        assertEquals(InteractionResult.SUCCESS, supply.m_7111_(door, Vec3.f_82478_, InteractionHand.MAIN_HAND))
        assertEquals(120, supply.gunAmmo)
    }
}

/**
 * Names the full flamer tank for the fuel arithmetic in the first test.
 */
private object FrvEntityFuel {
    const val full = com.example.sbwhelldiver.entity.FrvEntity.FUEL_CAPACITY
}
