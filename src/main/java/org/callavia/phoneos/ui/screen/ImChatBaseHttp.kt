package org.callavia.phoneos.ui.screen

import okhttp3.OkHttpClient

private lateinit var cachedImChatHttp: OkHttpClient

/** Returns the shared HTTP client for IM chat, creating it on first use. */
private fun imChatBaseHttp(): OkHttpClient {
    // The first call builds the client; later calls reuse that instance.
    if (!::cachedImChatHttp.isInitialized) {
        cachedImChatHttp = OkHttpClient()
    }
    return cachedImChatHttp
}
