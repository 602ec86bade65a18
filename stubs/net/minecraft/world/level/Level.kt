// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level): a small world of full solid blocks,
// entities that tick, a clock, a light level, and a record of the sounds played in it.
package net.minecraft.world.level

import net.minecraft.core.BlockPos
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.Mth
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.border.WorldBorder
import net.minecraft.world.level.chunk.ChunkSource
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import java.util.function.Predicate

class ClipContext(
    val from: Vec3,
    val to: Vec3,
    val block: Block,
    val fluid: Fluid,
    val entity: Entity?,
) {
    enum class Block { COLLIDER, VISUAL }
    enum class Fluid { NONE, ANY }
}

data class PlayedSound(val sound: SoundEvent, val x: Double, val y: Double, val z: Double, val volume: Float, val pitch: Float)

open class Level(@JvmField val f_46443_: Boolean) {
    @JvmField val f_46441_: RandomSource = RandomSource.m_216327_()
    private var gameTime = 0L
    private val blocks = HashMap<BlockPos, BlockState>()
    private val entities = ArrayList<Entity>()
    private val chunkSource = ChunkSource()
    private val border = WorldBorder()
    var light = 15
    val sounds = mutableListOf<PlayedSound>()

    fun m_46467_() = gameTime
    fun m_7726_() = chunkSource
    fun m_6857_() = border
    fun m_46805_(pos: BlockPos) = chunkSource.m_7131_(pos.x shr 4, pos.z shr 4) != null
    /**
     * The position is ignored and one level-wide value comes back, where Minecraft reads the light
     * stored at that block.
     */
    fun m_46803_(pos: BlockPos) = light
    fun m_8055_(pos: BlockPos) = blocks[pos] ?: BlockState.AIR
    /**
     * Nothing is returned and no neighbours are updated, where Minecraft's setBlockAndUpdate
     * returns whether the block changed and notifies neighbours and clients.
     */
    fun m_46597_(pos: BlockPos, state: BlockState) { if (state == BlockState.AIR) blocks -= pos else blocks[pos] = state }
    fun m_6425_(pos: BlockPos) = FluidState(!m_8055_(pos).fluid)

    /** Boxes of the solid blocks that touch [box]. */
    fun blockBoxes(box: AABB): List<AABB> {
        val out = ArrayList<AABB>()
        for (x in Mth.m_14107_(box.f_82288_)..Mth.m_14107_(box.f_82291_))
            for (y in Mth.m_14107_(box.f_82289_)..Mth.m_14107_(box.f_82292_))
                for (z in Mth.m_14107_(box.f_82290_)..Mth.m_14107_(box.f_82293_))
                    if (m_8055_(BlockPos(x, y, z)).solid) out += AABB(x.toDouble(), y.toDouble(), z.toDouble(), x + 1.0, y + 1.0, z + 1.0)
        return out
    }

    /** getBlockFloorHeight: top of the block there, or of the one below less one, or -infinity. */
    fun m_45573_(pos: BlockPos) = when {
        m_8055_(pos).solid -> 1.0
        m_8055_(pos.m_7495_()).solid -> 0.0
        else -> Double.NEGATIVE_INFINITY
    }

    /** clip: the first solid block the segment enters, walking it in short steps. */
    fun m_45547_(context: ClipContext): HitResult {
        // The context's block mode, fluid mode and entity are ignored, and the segment is sampled
        // at most 0.05 apart, so only full solid blocks stop it and a corner crossing shorter than
        // a step can go unseen; Minecraft walks every cell the segment crosses and returns a
        // BlockHitResult.
        val length = context.from.m_82554_(context.to)
        val steps = (length / 0.05).toInt() + 1
        for (i in 0..steps) {
            val pos = BlockPos.m_274446_(context.from.m_165921_(context.to, i.toDouble() / steps))
            if (!m_8055_(pos).solid) continue
            val cell = AABB(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble(), pos.x + 1.0, pos.y + 1.0, pos.z + 1.0)
            val hit = cell.m_82371_(context.from, context.to)
            if (hit.isPresent) return HitResult(HitResult.Type.BLOCK, hit.get())
        }
        return HitResult(HitResult.Type.MISS, context.to)
    }

    fun m_7967_(entity: Entity): Boolean {
        if (entity.isRemoved || entity in entities) return false
        entities += entity
        return true
    }

    fun <T : Entity> m_6443_(clazz: Class<T>, box: AABB, filter: Predicate<in T>): List<T> =
        entities.filter { clazz.isInstance(it) && !it.isRemoved && it.m_20191_().intersects(box) }.map(clazz::cast).filter(filter::test)

    /** getEntity by id */
    fun m_6815_(id: Int) = entities.firstOrNull { it.m_19879_() == id }

    fun <T : Entity> m_45976_(clazz: Class<T>, box: AABB) = m_6443_(clazz, box) { true }

    open fun m_6263_(player: Player?, x: Double, y: Double, z: Double, sound: SoundEvent, source: SoundSource, volume: Float, pitch: Float) {
        sounds += PlayedSound(sound, x, y, z, volume, pitch)
    }

    /** One game tick: the clock advances, then every entity not riding ticks and places its riders. */
    fun tick() {
        gameTime++
        for (entity in entities.toList()) if (!entity.isRemoved && entity.m_20202_() == null) tickEntity(entity)
        entities.removeIf { it.isRemoved }
    }

    private fun tickEntity(entity: Entity) {
        entity.setOldPosAndRot()
        entity.f_19797_++
        entity.m_8119_()
        for (passenger in entity.m_20197_().toList()) {
            if (passenger.isRemoved || passenger.m_20202_() !== entity) continue
            tickEntity(passenger)
            if (passenger.m_20202_() === entity) entity.m_19956_(passenger, Entity::m_6034_)
        }
    }
}
