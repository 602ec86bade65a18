// Stand-in for Superb Warfare's hit indicator message to a client.
package com.atsuishio.superbwarfare.network.message.receive

import net.minecraft.network.protocol.Packet

data class ClientIndicatorMessage(val type: Int, val value: Int) : Packet<Any>
