// Stand-in for Superb Warfare's gun item: an item that fires the shots its gun data hands it.
package com.atsuishio.superbwarfare.item.gun

import com.atsuishio.superbwarfare.data.gun.ShootParameters
import net.minecraft.world.item.Item

abstract class GunItem(properties: Properties) : Item(properties) {
    abstract fun shoot(parameters: ShootParameters): Boolean
}
