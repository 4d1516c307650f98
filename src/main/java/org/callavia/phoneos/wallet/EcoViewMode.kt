/*
 * Enumerates two view modes, IDENTITY and IMPORTED, with no other data or behaviour.
 */
package org.callavia.phoneos.wallet

enum class EcoViewMode { IDENTITY, IMPORTED }
