// Stand-in for Superb Warfare's gun data: a gun's properties read with Gson from
// data/<namespace>/guns/<item>.json, its loaded ammo, and its shot handed to the gun item.
package com.atsuishio.superbwarfare.data.gun

import com.atsuishio.superbwarfare.item.gun.GunItem
import com.google.gson.JsonParser
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3
import net.minecraftforge.registries.ForgeRegistries
import java.util.UUID

enum class GunProp(val key: String) { DAMAGE("Damage"), VELOCITY("Velocity"), GRAVITY("Gravity"), SPREAD("Spread") }

class ShootParameters(
    val vehicle: Entity?,
    val shooter: Entity?,
    val level: ServerLevel,
    val shootPosition: Vec3,
    val shootDirection: Vec3,
    val data: GunData,
    val spread: Double,
    val zoom: Boolean,
    val targetEntityUUID: UUID?,
    val targetPos: Vec3?,
)

class GunData private constructor(val stack: ItemStack, private val props: Map<String, Double>) {
    class IntValue(private var value: Int) {
        fun get() = value
        fun set(v: Int) { value = v }
    }

    val ammo = IntValue(props["Magazine"]?.toInt() ?: 0)

    fun get(prop: GunProp) = props[prop.key] ?: 0.0

    fun shoot(parameters: ShootParameters) = (stack.m_41720_() as GunItem).shoot(parameters)

    companion object {
        @JvmStatic fun from(stack: ItemStack): GunData {
            val id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()!!) ?: error("Unregistered gun item")
            val path = "/data/${id.namespace}/guns/${id.path}.json"
            val text = GunData::class.java.getResource(path)?.readText() ?: error("Missing gun data $path")
            val props = JsonParser.parseString(text).asJsonObject.entrySet().associate { it.key to it.value.asDouble }
            return GunData(stack, props)
        }
    }
}
