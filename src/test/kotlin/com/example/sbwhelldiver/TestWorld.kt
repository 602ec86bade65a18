/*
 * Builds the world each test runs in, plus helpers that put vehicles, players, mobs and walls into
 * it, seat players and send gun input. Every helper adds to the same level, and tick() advances
 * that level, so state lives only in its own TestWorld. Mod registration happens once for the
 * whole run, through the companion's lazy value, before any registry object is read.
 */
package com.example.sbwhelldiver

import com.example.sbwhelldiver.entity.FrvEntity
import com.example.sbwhelldiver.init.ModEntities
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext
import net.minecraftforge.registries.RegisterEvent

/** The loader's part for tests: the mod registered once, and a level with a stone floor at y -1. */
class TestWorld(client: Boolean = false) {
    /**
     * With client true this is a plain client-side Level. The server cast below then fails with
     * ClassCastException, so player() needs the default server world.
     */
    val level: Level = if (client) Level(true) else ServerLevel()
    val server get() = level as ServerLevel

    init {
        // Reading loaded forces the one-time registration before the floor is laid or any entity
        // is made.
        loaded
        for (x in -20..20) for (z in -20..20) level.m_46597_(BlockPos(x, -1, z), BlockState.STONE)
    }

    /**
     * Every vehicle sits at x 0.5, z 0.5 on top of the floor, the spot the other helpers measure
     * from. Calling updateOBB at once puts the hitboxes into the vehicle's frame. Otherwise they
     * keep their data-file offsets from the constructor until the base's first tick.
     */
    fun frv(type: EntityType<FrvEntity> = ModEntities.FRV.get()) =
        type.m_20615_(level)!!.also { it.m_6034_(0.5, 0.0, 0.5); level.m_7967_(it); it.updateOBB() }

    fun player(x: Double = 0.5, z: Double = 0.5, y: Double = 0.0) =
        ServerPlayer(server).also { it.m_6034_(x, y, z); level.m_7967_(it) }

    fun mob(x: Double, z: Double, type: EntityType<*> = EntityType.ZOMBIE) =
        (type.m_20615_(level) as Mob).also { it.m_6034_(x, 0.0, z); level.m_7967_(it) }

    fun wall(z: Int, x: IntRange = -6..6) {
        // The wall is four blocks high, y 0 to 3, across x -6 to 6 by default.
        for (i in x) for (y in 0..3) level.m_46597_(BlockPos(i, y, z), BlockState.STONE)
    }

    fun tick(n: Int = 1) = repeat(n) { level.tick() }

    /** A rear click seats the player as gunner, as the client's interact-at packet does. */
    fun gunner(frv: FrvEntity) = player(0.5, -3.0).also {
        // The player stands at z -3 and the vehicle at z 0.5, facing +z at yaw 0. The offset
        // handed over therefore points 3.5 blocks behind the vehicle.
        frv.m_7111_(it, it.m_20182_().m_82546_(frv.m_20182_()), InteractionHand.MAIN_HAND)
    }

    /**
     * Each new player joins in turn, so seats fill in the order the vehicle hands them out.
     */
    fun seated(frv: FrvEntity, count: Int) = List(count) { player().also { it.m_20329_(frv) } }

    /**
     * Both floats go as 0 and optic as off. RulesTest calls acceptGunInput directly when it needs
     * other values.
     */
    fun aim(frv: FrvEntity, player: ServerPlayer, direction: Vec3, trigger: Boolean = false, changeRate: Boolean = false) =
        frv.acceptGunInput(player, 0f, 0f, direction, changeRate, false, trigger)

    companion object {
        private val loaded by lazy {
            SbwHelldiver()
            // A single RegisterEvent posted on the mod bus fills the mod's registries, and the
            // lazy value keeps this to once per test JVM.
            FMLJavaModLoadingContext.get().modEventBus.post(RegisterEvent())
        }

        fun health(entity: LivingEntity) = entity.m_21223_()
    }
}
