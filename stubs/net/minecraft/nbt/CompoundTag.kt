// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): a typed key-value tag.
package net.minecraft.nbt

interface Tag

class CompoundTag : Tag {
    private val values = HashMap<String, Any>()

    fun m_128405_(key: String, v: Int) { values[key] = v }
    fun m_128350_(key: String, v: Float) { values[key] = v }
    fun m_128347_(key: String, v: Double) { values[key] = v }
    fun m_128356_(key: String, v: Long) { values[key] = v }
    fun m_128379_(key: String, v: Boolean) { values[key] = v }
    fun m_128365_(key: String, v: Tag) { values[key] = v }
    fun m_128441_(key: String) = key in values
    /**
     * A number stored as another type reads as 0 here; Minecraft's numeric getters convert any
     * stored numeric tag.
     */
    fun m_128451_(key: String) = (values[key] as? Int) ?: 0
    fun m_128457_(key: String) = (values[key] as? Float) ?: 0f
    fun m_128459_(key: String) = (values[key] as? Double) ?: 0.0
    fun m_128454_(key: String) = (values[key] as? Long) ?: 0L
    fun m_128471_(key: String) = (values[key] as? Boolean) ?: false
    fun m_128469_(key: String) = (values[key] as? CompoundTag) ?: CompoundTag()
}
