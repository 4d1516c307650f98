package org.callavia.phoneos.exchange.repository

/** Business-level login failure carrying an error code. */
class LoginBusinessException(val code: Int, message: String) : Exception(message)
