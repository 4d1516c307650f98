/*
 * Generic response envelope; isSuccess accepts codes 0, 1 or 200, so the default code 0 counts as
 * success.
 */
package org.callavia.phoneos.exchange.model

data class ApiResponse<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
    val total: Int? = null
) {
    val isSuccess: Boolean get() = code == 1 || code == 200 || code == 0
}
