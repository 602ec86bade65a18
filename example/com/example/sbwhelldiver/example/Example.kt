/*
 * The start, doing the loader's part: constructs the mod, runs registration, makes a server level
 * with a stone floor, spawns each FRV variant through the registry, seats players and mobs, sends
 * the input a client would send, ticks, and prints what the mod's code made of it.
 */
package com.example.sbwhelldiver.example

import com.example.sbwhelldiver.SbwHelldiver
import com.example.sbwhelldiver.entity.FrvEntity
import com.example.sbwhelldiver.init.ModEntities
import com.example.sbwhelldiver.init.ModItems
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext
import net.minecraftforge.registries.RegisterEvent

fun main() {
    // Constructing the mod hands its deferred registers to the mod event bus, and posting
    // RegisterEvent fills them. Both must happen before any .get() on ModEntities, ModItems or
    // ModSounds below.
    SbwHelldiver()
    FMLJavaModLoadingContext.get().modEventBus.post(RegisterEvent())
    val level = ServerLevel()
    // An 81 by 81 stone floor at y -1, from -40 to 40 on x and z, so everything spawned at y 0
    // stands on it. The three scenes sit 20 blocks apart along x.
    for (x in -40..40) for (z in -40..40) level.m_46597_(BlockPos(x, -1, z), BlockState.STONE)
    fun frv(type: EntityType<FrvEntity>, x: Double) = type.m_20615_(level)!!.also { it.m_6034_(x, 0.0, 0.0); level.m_7967_(it) }
    fun player(x: Double, z: Double) = ServerPlayer(level).also { it.m_6034_(x, 0.0, z); level.m_7967_(it) }
    fun zombie(x: Double, z: Double) = EntityType.ZOMBIE.m_20615_(level)!!.also { it.m_6034_(x, 0.0, z); level.m_7967_(it) } as LivingEntity
    fun tick(n: Int) = repeat(n) { level.tick() }

    val gun = frv(ModEntities.FRV.get(), 0.0)
    println("FRV spawned: belt ${gun.gunAmmo}, spare belts ${gun.gunReserve}, rate ${gun.gunRateLevel}")
    val gunner = player(0.0, -3.2)
    // The hit vector is the player's position minus the vehicle's, so a player standing 3.2 blocks
    // toward -z clicks the rear.
    gun.m_7111_(gunner, gunner.m_20182_().m_82546_(gun.m_20182_()), InteractionHand.MAIN_HAND)
    println("rear click seats the player as gunner: ${gun.isGunner(gunner)}")
    val target = zombie(0.0, 14.0)
    // Forty ticks are two seconds at 20 ticks a second. Each tick sends the aim a client would
    // send, along +z and slightly down toward the zombie 14 blocks out, then asks to shoot.
    repeat(40) {
        gun.acceptGunInput(gunner, 0f, 0f, Vec3(0.0, -0.12, 1.0), changeRate = false, optic = false)
        gun.vehicleShoot(gunner, "frv_hmg", null)
        tick(1)
    }
    println("after 2 s of fire: belt ${gun.gunAmmo}, zombie health ${target.m_21223_()}, alive ${target.m_6084_()}")
    gun.requestGunReload(gunner)
    // The belt change lasts FrvGunReload.durationTicks, 60 ticks, so 61 ticks see it through, with
    // its sounds on elapsed ticks 4, 22 and 48.
    tick(61)
    println("reloaded: belt ${gun.gunAmmo}, spare belts ${gun.gunReserve}, sounds played ${level.sounds.size}")

    val flamer = frv(ModEntities.FRV_FLAMER.get(), 20.0)
    val torch = player(20.0, -3.2)
    flamer.m_7111_(torch, torch.m_20182_().m_82546_(flamer.m_20182_()), InteractionHand.MAIN_HAND)
    val burning = zombie(20.0, 5.0)
    repeat(20) {
        // The first held tick only ignites the flame. Jets then come every second tick, each
        // reaching 8 blocks and burning FlameClock.FUEL_PER_JET, so the zombie 5 blocks ahead is
        // in reach.
        flamer.acceptGunInput(torch, 0f, 10f, Vec3(0.0, -0.15, 1.0), changeRate = false, optic = false, trigger = true)
        tick(1)
    }
    println("flamer: fuel ${flamer.gunAmmo}, flame ${flamer.flameState}, zombie health ${burning.m_21223_()}")

    val supply = frv(ModEntities.FRV_SUPPLY.get(), -20.0)
    val driver = player(-20.0, 0.0)
    // Only a seated driver is needed: over the next 60 ticks the roof turret picks and shoots the
    // hostile zombie 20 blocks away by itself.
    driver.m_20329_(supply)
    val raider = zombie(-20.0, 20.0)
    tick(60)
    println("supply turret: rounds ${supply.gunAmmo}, zombie health ${raider.m_21223_()}")
    val looter = player(-20.0, -3.2)
    // Yaw 0 looks toward +z, so the looter behind the vehicle faces its rear rack.
    looter.m_146922_(0f)
    supply.m_7111_(looter, looter.m_20182_().m_82546_(supply.m_20182_()), InteractionHand.MAIN_HAND)
    println("rack: cases left ${supply.cases}, cases carried ${looter.m_150109_().m_18947_(ModItems.AMMO_CASE.get())}")

    val wheelman = player(0.0, 0.0)
    wheelman.m_20329_(gun)
    // A wall 7 wide and 3 high across z 12, in the path of the FRV parked at the origin.
    for (x in -3..3) for (y in 0..2) level.m_46597_(BlockPos(x, y, 12), BlockState.STONE)
    gun.upInput = true
    tick(40)
    println("driven into a wall at z 12: FRV at z %.2f".format(gun.m_20189_()))
    println("tire health: ${FrvEntity.Wheel.entries.joinToString { "${it.name} ${gun.tireHealth(it)}" }}")
}
