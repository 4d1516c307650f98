package org.callavia.phoneos.social

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.android.EntryPointAccessors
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

/** The app's ExchangeRepository, for code that Hilt does not inject. */
fun getExchangeRepository(ctx: Context): ExchangeRepository =
    EntryPointAccessors.fromApplication(ctx.applicationContext, IMAuthEntryPoint::class.java).exchangeRepository()
