/*
 * Hilt entry point through which rememberExchangeRepository looks up the ExchangeRepository from
 * the application's singleton component.
 */
package org.callavia.phoneos.exchange.security

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ExchangeRepositoryEntryPoint {
    fun exchangeRepository(): ExchangeRepository
}
