package org.callavia.phoneos.social

/**
 * Hilt EntryPoint for retrieving OpenIMManager.
 * Use: EntryPointAccessors.fromApplication(context, OpenIMManagerEntryPoint::class.java).openIMManager()
 */
@dagger.hilt.EntryPoint
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
interface OpenIMManagerEntryPoint {
    /**
     * Resolved from the SingletonComponent, for classes that Hilt cannot inject directly.
     */
    fun openIMManager(): OpenIMManager
}
