// Stand-in for Forge 47 (1.20.1): the list of loaded mods; a mod is loaded only once marked so.
package net.minecraftforge.fml

class ModList private constructor() {
    val loaded = mutableSetOf<String>()

    fun isLoaded(modId: String) = modId in loaded

    companion object {
        private val instance = ModList()

        @JvmStatic fun get() = instance
    }
}
