package org.callavia.phoneos.social

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.callavia.phoneos.exchange.repository.ExchangeRepository

/**
 * Hilt EntryPoint для получения [ExchangeRepository] там, где обычный @Inject недоступен.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface IMAuthEntryPoint {
    /**
     * Resolved from the SingletonComponent graph. Fetch it with EntryPoints.get on the application
     * context.
     */
    fun exchangeRepository(): ExchangeRepository
}
