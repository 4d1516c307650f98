package org.callavia.phoneos.social.meeting

import okhttp3.OkHttpClient

/** 提供基础 OkHttp 客户端 baseHttpClient 的接口. */
interface VoiceMeetingHttpEntryPoint {
    /**
     * Base client that the activity's injected field narrows to 10-second timeouts.
     */
    fun baseHttpClient(): OkHttpClient
}
