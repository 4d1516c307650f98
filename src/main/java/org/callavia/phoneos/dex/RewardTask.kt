/*
 * A reward task with its reward, done flag and guiding human's id.
 */
package org.callavia.phoneos.dex

data class RewardTask(
    val id: String,
    val title: String,
    val desc: String,
    val reward: Int,
    val done: Boolean,
    val guideHumanId: String,
)
