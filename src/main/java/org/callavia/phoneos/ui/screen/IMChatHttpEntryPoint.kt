/*
 * Lets code that Hilt does not inject fetch the base OkHttpClient from the app's singleton
 * component.
 */
package org.callavia.phoneos.ui.screen

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient

/**
 * Hilt EntryPoint exposing the base [OkHttpClient].
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface IMChatHttpEntryPoint {
    fun baseHttpClient(): OkHttpClient
}
