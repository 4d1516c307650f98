package org.callavia.phoneos.exchange.network

import javax.inject.Qualifier

/**
 * Qualifier for the dedicated OkHttpClient used by the QuantStore catalog.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class QuantStoreOkHttp
