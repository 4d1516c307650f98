/*
 * Immutable login result; the ids and tokens are nullable, and isNewUser defaults to false.
 */
package org.callavia.phoneos.exchange.model

data class LoginResponse(
    val userId: Long? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val isNewUser: Boolean = false,
    val chainaccount: String? = null
)
