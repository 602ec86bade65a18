// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level): the server's level and players.
package net.minecraft.server.level

import net.minecraft.core.particles.ParticleOptions
import net.minecraft.server.network.ServerGamePacketListenerImpl
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level

data class SentParticles(
    val type: ParticleOptions, val x: Double, val y: Double, val z: Double,
    val count: Int, val dx: Double, val dy: Double, val dz: Double, val speed: Double,
)

class ServerLevel : Level(false) {
    val particles = mutableListOf<SentParticles>()

    fun m_8767_(type: ParticleOptions, x: Double, y: Double, z: Double, count: Int, dx: Double, dy: Double, dz: Double, speed: Double): Int {
        // This records the call and returns 1; Minecraft returns how many nearby players it sent
        // the particles to.
        particles += SentParticles(type, x, y, z, count, dx, dy, dz, speed)
        return 1
    }
}

class ServerPlayer(level: ServerLevel) : Player(level) {
    @JvmField val f_8906_ = ServerGamePacketListenerImpl()
}
