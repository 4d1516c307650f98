package org.callavia.phoneos.exchange.network

/**
 * 登录态。
 */
enum class AuthState {
    /** 未登录 */
    UNAUTHENTICATED,
    /** 登录中 */
    AUTHENTICATING,
    /** 已登录 */
    AUTHENTICATED,
}
