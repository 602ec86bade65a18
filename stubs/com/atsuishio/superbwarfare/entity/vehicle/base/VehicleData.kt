// Stand-in for Superb Warfare's vehicle data: seats and hitboxes read with Gson from
// data/<namespace>/vehicles/<name>.json.
package com.atsuishio.superbwarfare.entity.vehicle.base

import com.atsuishio.superbwarfare.tools.OBB
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.joml.Quaterniond
import org.joml.Vector3d

class DismountInfo(val position: Vec3)

class SeatInfo(
    val transform: String,
    val position: Vec3,
    val minPitch: Float,
    val maxPitch: Float,
    val dismountInfo: DismountInfo?,
    val weapons: List<String>,
)

class OBBInfo(val transform: String, val size: Vec3, val position: Vec3, val part: OBB.Part) {
    val obb = OBB(Vector3d(position.f_82479_, position.f_82480_, position.f_82481_),
        Vector3d(size.f_82479_, size.f_82480_, size.f_82481_), Quaterniond(), part)
}

class VehicleData(val maxHealth: Float, val rotateOffsetHeight: Float, private val seats: List<SeatInfo>, val hitboxes: List<JsonObject>) {
    fun seats() = seats

    companion object {
        private fun vec(array: JsonArray) = Vec3(array[0].asDouble, array[1].asDouble, array[2].asDouble)

        fun load(id: ResourceLocation): VehicleData {
            val path = "/data/${id.namespace}/vehicles/${id.path}.json"
            val text = VehicleData::class.java.getResource(path)?.readText() ?: error("Missing vehicle data $path")
            val root = JsonParser.parseString(text).asJsonObject
            val seats = root.getAsJsonArray("Seats").map { it.asJsonObject }.map { seat ->
                SeatInfo(
                    seat["Transform"].asString,
                    vec(seat.getAsJsonArray("Position")),
                    seat["MinPitch"]?.asFloat ?: -90f,
                    seat["MaxPitch"]?.asFloat ?: 90f,
                    seat.getAsJsonArray("Dismount")?.let { DismountInfo(vec(it)) },
                    seat.getAsJsonArray("Weapons")?.map { it.asString } ?: emptyList(),
                )
            }
            return VehicleData(root["MaxHealth"].asFloat, root["RotateOffsetHeight"]?.asFloat ?: 0f, seats,
                root.getAsJsonArray("Hitboxes").map { it.asJsonObject })
        }

        fun hitbox(box: JsonObject) = OBBInfo(box["Transform"].asString, vec(box.getAsJsonArray("Size")),
            vec(box.getAsJsonArray("Position")), OBB.Part.valueOf(box["Part"].asString))
    }
}
