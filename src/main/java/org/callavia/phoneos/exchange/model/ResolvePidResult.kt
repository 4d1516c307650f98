/*
 * Every field is nullable with a null default, so any of them may be left out.
 */
package org.callavia.phoneos.exchange.model

data class ResolvePidResult(
    val status: String? = null,
    val pid: Long? = null,
    val reason: String? = null,
    val candidates: List<Long>? = null,
    val shadowed: List<Long>? = null
)
