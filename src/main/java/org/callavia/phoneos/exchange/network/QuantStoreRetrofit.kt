package org.callavia.phoneos.exchange.network

import javax.inject.Qualifier

/**
 * Qualifier for the dedicated Retrofit instance used by the QuantStore catalog.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class QuantStoreRetrofit
