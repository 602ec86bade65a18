/*
 * Collects the mod's entity types in one deferred register, which SbwHelldiver hands to the mod
 * bus. The three FRV variants come from one helper, so they share the FrvEntity constructor and a
 * 2.8 by 2.5 box and differ only in name.
 */
package com.example.sbwhelldiver.init

import com.example.sbwhelldiver.SbwHelldiver
import com.example.sbwhelldiver.entity.FrvEntity
import com.example.sbwhelldiver.entity.SentryBulletEntity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries

/** The FRV in its three variants, told apart by type, and the rounds its guns fire. */
object ModEntities {
    val ENTITIES: DeferredRegister<EntityType<*>> = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, SbwHelldiver.MOD_ID)

    /**
     * The lambda runs only when the register fires, and name serves as both the registry path and
     * the builder's build id.
     */
    private fun frv(name: String) = ENTITIES.register(name) {
        EntityType.Builder.m_20704_(::FrvEntity, MobCategory.MISC).m_20699_(2.8f, 2.5f).m_20712_(name)
    }

    val FRV = frv("frv")
    val FRV_FLAMER = frv("frv_flamer")
    val FRV_SUPPLY = frv("frv_supply")
    val SENTRY_BULLET = ENTITIES.register("sentry_bullet") {
        EntityType.Builder.m_20704_(::SentryBulletEntity, MobCategory.MISC).m_20699_(0.1f, 0.1f).m_20712_("sentry_bullet")
    }
}
