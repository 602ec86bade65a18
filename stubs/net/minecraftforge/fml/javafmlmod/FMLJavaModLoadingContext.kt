// Stand-in for Forge 47 (1.20.1): the loading context that gives a mod its event bus.
package net.minecraftforge.fml.javafmlmod

import net.minecraftforge.eventbus.api.IEventBus

class FMLJavaModLoadingContext private constructor() {
    val modEventBus = IEventBus()

    companion object {
        private val instance = FMLJavaModLoadingContext()

        @JvmStatic fun get() = instance
    }
}
