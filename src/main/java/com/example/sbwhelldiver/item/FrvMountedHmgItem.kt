package com.example.sbwhelldiver.item

import com.atsuishio.superbwarfare.data.gun.ShootParameters
import com.atsuishio.superbwarfare.item.gun.GunItem
import com.example.sbwhelldiver.entity.FrvEntity

/** The FRV's mounted machine gun: its shots are fired by the FRV the shooter rides. */
class FrvMountedHmgItem : GunItem(Properties().m_41487_(1)) {
    override fun shoot(parameters: ShootParameters) =
        (parameters.shooter?.m_20202_() as? FrvEntity)?.fireMountedGun(parameters) ?: false
}
