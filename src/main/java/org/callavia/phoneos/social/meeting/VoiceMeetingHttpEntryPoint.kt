/*
 * Declares a Hilt entry point on the singleton component for fetching the shared OkHttpClient
 * outside field injection.
 */
package org.callavia.phoneos.social.meeting

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient

/** 提供基础 OkHttp 客户端 baseHttpClient 的接口. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface VoiceMeetingHttpEntryPoint {
    fun baseHttpClient(): OkHttpClient
}
