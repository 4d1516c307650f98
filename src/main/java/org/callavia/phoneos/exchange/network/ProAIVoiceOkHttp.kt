package org.callavia.phoneos.exchange.network

import javax.inject.Qualifier

/**
 * Qualifier for the dedicated OkHttpClient used by AI Panel voice features.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ProAIVoiceOkHttp
