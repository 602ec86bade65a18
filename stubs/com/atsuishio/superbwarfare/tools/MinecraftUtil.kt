// Stand-in for Superb Warfare's helpers: sends a message through the player's connection.
package com.atsuishio.superbwarfare.tools

import net.minecraft.network.protocol.Packet
import net.minecraft.server.level.ServerPlayer

object MinecraftUtil {
    @JvmStatic fun sendPacket(player: ServerPlayer, message: Packet<*>) = player.f_8906_.m_9829_(message)
}
