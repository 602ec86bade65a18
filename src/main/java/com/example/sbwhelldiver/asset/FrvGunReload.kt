package com.example.sbwhelldiver.asset

/** Timing of the mounted gun's belt change: its length and the sounds on its ticks. */
object FrvGunReload {
    /** Three seconds from opening the feed cover to closing it on a new belt. */
    const val durationTicks = 60

    /** Sound names from ModSounds.EVENTS, keyed by the elapsed tick of the reload they play on. */
    val soundsByTick: Map<Long, List<String>> = mapOf(
        4L to listOf("frv_hmg_reload_open"),
        22L to listOf("frv_hmg_reload_belt"),
        48L to listOf("frv_hmg_reload_close"),
    )
}
