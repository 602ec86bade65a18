package com.example.sbwhelldiver.entity

/**
 * The flamer's clock. While the trigger is held with fuel for a jet, the flame first ignites for
 * IGNITION_TICKS, then burns, sending one jet every JET_INTERVAL ticks; releasing it or running
 * dry puts it out.
 */
class FlameClock {
    enum class State { OFF, IGNITING, BURNING }

    var state = State.OFF
        private set
    private var nextJet = 0L

    /** Called once per server tick; answers whether a jet fires on this tick. */
    fun advance(gameTime: Long, pressed: Boolean, ready: Boolean, fuel: Int): Boolean {
        if (!pressed || !ready || fuel < FUEL_PER_JET) {
            state = State.OFF
            return false
        }
        if (state == State.OFF) {
            state = State.IGNITING
            nextJet = gameTime + IGNITION_TICKS
        }
        if (gameTime < nextJet) return false
        state = State.BURNING
        nextJet = gameTime + JET_INTERVAL
        return true
    }

    companion object {
        /** How far the flame reaches, in blocks. */
        const val RANGE = 8.0
        const val DIRECT_DAMAGE_PER_JET = 8f
        /** Fuel each jet burns. */
        const val FUEL_PER_JET = 2
        private const val IGNITION_TICKS = 2L
        private const val JET_INTERVAL = 2L
    }
}
