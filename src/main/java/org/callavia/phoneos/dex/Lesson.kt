package org.callavia.phoneos.dex

/**
 * Private, so only this file can use it.
 */
private data class Lesson(
    val emoji: String,
    val title: String,
    val teacher: String,
    val teacherId: String,
    val mins: Int,
    val reward: Int,
    val done: Boolean,
)
