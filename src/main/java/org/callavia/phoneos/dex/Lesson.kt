package org.callavia.phoneos.dex

/**
 * One academy lesson and the digital human who teaches it.
 */
internal data class Lesson(
    val emoji: String,
    val title: String,
    val teacher: String,
    val teacherId: String,
    val mins: Int,
    val reward: Int,
    val done: Boolean,
)
