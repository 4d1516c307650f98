/*
 * Pairs a route hop's tag with whether it is the primary hop.
 */
package org.callavia.phoneos.ui.screen

data class RouteHop(val tag: String, val isPrimary: Boolean)
