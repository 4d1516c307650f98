/*
 * Login and verification levels shown as the account badge; AccountUiState starts at NotLoggedIn.
 */
package org.callavia.phoneos.exchange.ui.account

enum class AuthBadgeState { NotLoggedIn, NotKyc, Verified }
