/*
 * Choice of trailing badge for a menu item: none or biometric lock.
 */
package org.callavia.phoneos.exchange.ui.account

/** 菜单项尾部徽标. */
enum class MenuTrailingBadge {
    None,
    BiometricLock,
}
