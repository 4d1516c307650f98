package org.callavia.phoneos.wallet.vault

import javax.inject.Qualifier

/**
 * Hilt qualifier for the vault OkHttp client.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class VaultOkHttp
