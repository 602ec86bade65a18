// Stand-in for Forge 47 (1.20.1): registries, deferred registration and registry objects.
package net.minecraftforge.registries

import net.minecraft.core.particles.ParticleOptions
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraftforge.eventbus.api.Event
import net.minecraftforge.eventbus.api.IEventBus
import java.util.function.Supplier

class IForgeRegistry<T> {
    private val byKey = LinkedHashMap<ResourceLocation, T>()

    fun register(key: ResourceLocation, value: T) { byKey[key] = value }
    fun getValue(key: ResourceLocation) = byKey[key]
    fun getKey(value: T) = byKey.entries.firstOrNull { it.value === value }?.key
}

object ForgeRegistries {
    @JvmField val ENTITY_TYPES = IForgeRegistry<EntityType<*>>()
    @JvmField val ITEMS = IForgeRegistry<Item>()
    @JvmField val SOUND_EVENTS = IForgeRegistry<SoundEvent>()
    @JvmField val PARTICLE_TYPES = IForgeRegistry<ParticleOptions>()
}

/** Posted on the mod event bus by the loader when registries open. */
class RegisterEvent : Event()

class RegistryObject<T>(val id: ResourceLocation) {
    private var value: T? = null

    /** A registry object already bound, for another mod's entries. */
    constructor(id: ResourceLocation, value: T) : this(id) { this.value = value }

    fun get(): T = value ?: throw NullPointerException("Registry Object not present: $id")
    internal fun bind(v: T) { value = v }
}

class DeferredRegister<T> private constructor(private val registry: IForgeRegistry<T>, private val modId: String) {
    private val entries = LinkedHashMap<RegistryObject<out T>, Supplier<out T>>()

    fun <I : T> register(name: String, supplier: Supplier<I>): RegistryObject<I> {
        val entry = RegistryObject<I>(ResourceLocation(modId, name))
        entries[entry] = supplier
        return entry
    }

    /** Creates and registers every entry when the loader posts RegisterEvent on [bus]. */
    @Suppress("UNCHECKED_CAST")
    fun register(bus: IEventBus) = bus.addListener(RegisterEvent::class.java) {
        // Runs on every RegisterEvent with no registry check, so a second post calls each supplier
        // again and rebinds to the new value; Forge's listener acts only on the event for its own
        // registry.
        for ((entry, supplier) in entries) {
            val value = supplier.get()
            registry.register(entry.id, value)
            (entry as RegistryObject<T>).bind(value)
        }
    }

    companion object {
        @JvmStatic fun <T> create(registry: IForgeRegistry<T>, modId: String) = DeferredRegister(registry, modId)
    }
}
