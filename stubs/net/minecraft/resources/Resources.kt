// Stand-in for Minecraft 1.20.1 (net.minecraft.resources): names and keys.
package net.minecraft.resources

data class ResourceLocation(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"
}

data class ResourceKey<T>(val location: ResourceLocation)
