// Stand-in for Superb Warfare's server vehicle config: extra seat height per passenger type.
package com.atsuishio.superbwarfare.config.server

import net.minecraft.world.entity.EntityType

object VehicleConfig {
    val passengerYOffsets = mutableMapOf<EntityType<*>, Double>()

    @JvmStatic fun getPassengerYOffset(type: EntityType<*>) = passengerYOffsets[type] ?: 0.0
}
