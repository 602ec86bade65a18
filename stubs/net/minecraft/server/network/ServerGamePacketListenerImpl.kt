// Stand-in for Minecraft 1.20.1: a player's connection; it records what is sent instead of sending it.
package net.minecraft.server.network

import net.minecraft.network.protocol.Packet

class ServerGamePacketListenerImpl {
    val sent = mutableListOf<Packet<*>>()

    fun m_9829_(packet: Packet<*>) {
        sent += packet
    }
}
