/*
 * Shared fixtures for the wallet tests: one BIP-39 phrase with its expected addresses, and
 * factories that build a VaultRepository and a WalletManager as VaultModule wires them, but aimed
 * at a MockWebServer.
 */
package org.callavia.phoneos.wallet

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.wallet.vault.VaultAuthInterceptor
import org.callavia.phoneos.wallet.vault.VaultModule
import org.callavia.phoneos.wallet.vault.VaultPublicKeyCache
import org.callavia.phoneos.wallet.vault.VaultRepository
import org.callavia.phoneos.wallet.vault.VaultTokenStore

/** BIP-39 test phrase and its well-known m/44'/60'/0'/0/0, Tron and Solana addresses. */
const val ABANDON = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
/**
 * The mixed-case EIP-55 form. Imports return it lowercased.
 */
const val ABANDON_ETH = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
const val ABANDON_TRON = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"
const val ABANDON_SOL = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"

/** The vault stack as VaultModule wires it, with the Retrofit base moved to [server]. */
fun vaultRepository(context: Context, server: MockWebServer, store: VaultTokenStore = VaultTokenStore(context)): VaultRepository {
    val http = VaultModule.provideVaultOkHttp(OkHttpClient(), VaultAuthInterceptor(store))
    // Only the base URL changes. The OkHttp client with VaultAuthInterceptor and the converters
    // come from VaultModule unchanged, so request headers match the module's wiring.
    val retrofit = VaultModule.provideVaultRetrofit(http).newBuilder().baseUrl(server.url("/")).build()
    val client = VaultModule.provideVaultClient(retrofit)
    // The public-key cache and the repository share one client.
    return VaultRepository(client, VaultPublicKeyCache(client), store)
}

fun walletManager(context: Context, server: MockWebServer): WalletManager =
    WalletManager(context, SecureKeyStore(KeyStoreManager()), vaultRepository(context, server))
