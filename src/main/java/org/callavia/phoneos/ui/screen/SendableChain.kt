/*
 * Bundles a chain key, name and text balance into one immutable value with structural equality.
 */
package org.callavia.phoneos.ui.screen

data class SendableChain(val chainKey: String, val chainName: String, val balance: String)
