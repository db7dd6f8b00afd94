package feature.sync

import com.vk.push.core.feature.FeatureManagerImpl

/**
 * Runs the two saves in order; if the first throws, the second is skipped.
 */
class FeatureSyncCoroutine(
    private val manager: FeatureManagerImpl,
) {
    suspend fun run() {
        manager.saveUpdateInterval()
        manager.saveIssueKeysBlacklist()
    }
}
