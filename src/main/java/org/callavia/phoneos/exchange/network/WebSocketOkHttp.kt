package org.callavia.phoneos.exchange.network

import javax.inject.Qualifier

/**
 * Qualifier for the dedicated OkHttpClient used for WebSocket connections.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class WebSocketOkHttp
