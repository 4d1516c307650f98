package org.callavia.phoneos.wallet.vault

import javax.inject.Qualifier

/** Hilt qualifier for the vault-scoped Retrofit. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class VaultRetrofit
