/*
 * Hilt entry point through which rememberFundPasswordVault fetches the singleton FundPasswordVault
 * from the application component.
 */
package org.callavia.phoneos.exchange.security

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface FundPasswordVaultEntryPoint {
    fun fundPasswordVault(): FundPasswordVault
}
