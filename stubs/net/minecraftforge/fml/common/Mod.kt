// Stand-in for Forge 47 (1.20.1): marks a mod's main class.
package net.minecraftforge.fml.common

@Retention(AnnotationRetention.RUNTIME)
annotation class Mod(val value: String)
