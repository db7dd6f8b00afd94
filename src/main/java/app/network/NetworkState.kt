package app.network

/** WorkManager's view of the active network: connected, validated, metered, not roaming. */
typealias NetworkState = androidx.work.impl.constraints.NetworkState
