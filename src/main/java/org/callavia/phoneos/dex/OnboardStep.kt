/*
 * One onboarding card: its texts, button label, optional target activity and string extras.
 */
package org.callavia.phoneos.dex

internal data class OnboardStep(
    val emoji: String,
    val title: String,
    val desc: String,
    val cta: String,
    val target: Class<*>?,
    val extras: Map<String, String> = emptyMap(),
)
