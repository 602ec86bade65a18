// Stand-in for Forge 47 (1.20.1): physical sides and the marker for client-only members.
package net.minecraftforge.api.distmarker

enum class Dist { CLIENT, DEDICATED_SERVER }

@Retention(AnnotationRetention.RUNTIME)
annotation class OnlyIn(val value: Dist)
