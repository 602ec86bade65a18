// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster): hostile mobs.
package net.minecraft.world.entity.monster

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.Level

interface Enemy

/**
 * Open and extends Mob here; Minecraft's Monster is abstract and extends PathfinderMob.
 */
open class Monster(type: EntityType<*>, level: Level) : Mob(type, level), Enemy
