/*
 * Immutable value holding a numeric id, a domain and an address.
 */
package org.callavia.phoneos.dapp

data class ConnectionRequest(val id: Int, val domain: String, val address: String)
