// Stand-in for Minecraft 1.20.1 (net.minecraft.world): hands and interaction results.
package net.minecraft.world

enum class InteractionHand { MAIN_HAND, OFF_HAND }

enum class InteractionResult { SUCCESS, CONSUME, PASS, FAIL }
