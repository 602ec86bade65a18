// Stand-in for Minecraft 1.20.1: the sound packet sent to one client.
package net.minecraft.network.protocol.game

import net.minecraft.core.Holder
import net.minecraft.network.protocol.Packet
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource

data class ClientboundSoundPacket(
    val sound: Holder<SoundEvent>,
    val source: SoundSource,
    val x: Double,
    val y: Double,
    val z: Double,
    val volume: Float,
    val pitch: Float,
    val seed: Long,
) : Packet<Any>
