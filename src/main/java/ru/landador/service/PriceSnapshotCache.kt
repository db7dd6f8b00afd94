package ru.landador.service

import java.util.concurrent.ConcurrentHashMap

/**
 * The last route and price worked out per order key, so that the same card read again (or a
 * recheck after a paid pickup) is priced from the cache instead of a new route lookup.
 */
object PriceSnapshotCache {
    /** A priced route of one order: distance, time, the source that found it and the order's passenger rating. */
    data class Snapshot(
        val distanceKm: Double,
        val durationMin: Double,
        val source: String,
        val rating: Double? = null,
        val savedAt: Long = System.currentTimeMillis(),
    )

    /** Snapshots older than this are not reused. */
    const val MAX_AGE_MS = 10 * 60_000L

    private val snapshots = ConcurrentHashMap<String, Snapshot>()

    fun get(key: String): Snapshot? =
        snapshots[key]?.takeIf { System.currentTimeMillis() - it.savedAt < MAX_AGE_MS }

    fun put(key: String, snapshot: Snapshot) {
        snapshots[key] = snapshot
    }

    fun clear() = snapshots.clear()
}
