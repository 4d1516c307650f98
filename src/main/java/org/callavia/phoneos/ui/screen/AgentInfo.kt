/*
 * Record describing an agent with every field defaulted, so it can be built with no arguments;
 * status defaults to "active" and type to "probe".
 */
package org.callavia.phoneos.ui.screen

data class AgentInfo(
    val id: String = "",
    val name: String = "",
    val nameZh: String = "",
    val emoji: String = "",
    val category: String = "",
    val description: String = "",
    val descriptionZh: String = "",
    val pobScore: Double = 0.0,
    val generation: Int = 0,
    val autonomy: Int = 0,
    val tier: String = "",
    val price: String = "",
    val status: String = "active",
    val type: String = "probe",
)
