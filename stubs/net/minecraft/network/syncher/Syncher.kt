// Stand-in for Minecraft 1.20.1 (net.minecraft.network.syncher): entity data slots; no network.
package net.minecraft.network.syncher

import net.minecraft.nbt.CompoundTag

class EntityDataSerializer<T>

object EntityDataSerializers {
    @JvmField val f_135028_ = EntityDataSerializer<Int>()
    @JvmField val f_135029_ = EntityDataSerializer<Float>()
    @JvmField val f_135035_ = EntityDataSerializer<Boolean>()
    @JvmField val f_135042_ = EntityDataSerializer<CompoundTag>()
    @JvmField val f_244073_ = EntityDataSerializer<Long>()
}

class EntityDataAccessor<T>(val id: Int, val serializer: EntityDataSerializer<T>)

class SynchedEntityData {
    private val values = HashMap<Int, Any?>()

    fun <T> m_135372_(key: EntityDataAccessor<T>, value: T) {
        require(key.id !in values) { "Duplicate id value for ${key.id}" }
        values[key.id] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> m_135370_(key: EntityDataAccessor<T>): T {
        require(key.id in values) { "Unknown data id ${key.id}" }
        return values[key.id] as T
    }

    fun <T> m_135381_(key: EntityDataAccessor<T>, value: T) {
        require(key.id in values) { "Unknown data id ${key.id}" }
        // This only stores the value; Minecraft also marks the entry dirty and calls the entity's
        // onSyncedDataUpdated when the value changes.
        values[key.id] = value
    }

    companion object {
        private val ids = HashMap<Class<*>, Int>()

        /** Ids count up per class, continuing from the nearest superclass that defined any. */
        @JvmStatic fun <T> m_135353_(clazz: Class<*>, serializer: EntityDataSerializer<T>): EntityDataAccessor<T> {
            val last = ids[clazz] ?: generateSequence(clazz.superclass) { it.superclass }.firstNotNullOfOrNull { ids[it] } ?: -1
            ids[clazz] = last + 1
            return EntityDataAccessor(last + 1, serializer)
        }
    }
}
