package org.callavia.phoneos.ui.screen

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.callavia.phoneos.proai.cards.AiCardStore

/**
 * Hilt EntryPoint exposing [AiCardStore] from the app singleton graph.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface IMAiCardStoreEntryPoint {
    /**
     * Lets non-injected code such as composables fetch AiCardStore from the singleton component.
     */
    fun aiCardStore(): AiCardStore
}
