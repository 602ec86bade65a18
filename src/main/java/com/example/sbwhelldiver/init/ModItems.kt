package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.SbwHelldiver
import com.example.sbwhelldiver.item.FrvMountedHmgItem
import net.minecraft.world.item.Item
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries

/** The FRV's mounted gun, whose data the vehicle reads, and the ammo case the supply FRV hands out. */
object ModItems {
    val ITEMS: DeferredRegister<Item> = DeferredRegister.create(ForgeRegistries.ITEMS, SbwHelldiver.MOD_ID)

    val FRV_MOUNTED_HMG = ITEMS.register("frv_mounted_hmg") { FrvMountedHmgItem() }
    val AMMO_CASE = ITEMS.register("ammo_case") { Item(Item.Properties().m_41487_(16)) }
}
