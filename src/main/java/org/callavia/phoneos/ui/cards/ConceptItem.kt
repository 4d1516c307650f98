package org.callavia.phoneos.ui.cards

/** 概念卡术语条目 */
data class ConceptItem(
    val term: String,
    val definition: String,
)
