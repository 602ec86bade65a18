// Stand-in for Forge 47 (1.20.1): an event bus that hands each posted event to its listeners.
package net.minecraftforge.eventbus.api

import java.util.function.Consumer

open class Event

class IEventBus {
    private val listeners = mutableListOf<Pair<Class<*>, Consumer<Any>>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Event> addListener(type: Class<T>, listener: Consumer<T>) {
        listeners += type to (listener as Consumer<Any>)
    }

    fun post(event: Event) = listeners.filter { it.first.isInstance(event) }.forEach { it.second.accept(event) }
}
