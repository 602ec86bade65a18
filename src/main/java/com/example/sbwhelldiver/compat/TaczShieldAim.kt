package com.example.sbwhelldiver.compat

import com.tacz.guns.api.item.IGun
import net.minecraft.world.item.ItemStack

/** Hooks for the optional TACZ gun mod; only called while it is loaded. */
object TaczShieldAim {
    fun isGun(stack: ItemStack) = stack.m_41720_() is IGun
}
