/*
 * Pairs a blocked user's address with a nickname.
 */
package org.callavia.phoneos.ui.screen

data class BlockedUser(val address: String, val nickname: String)
