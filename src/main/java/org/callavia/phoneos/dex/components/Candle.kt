/*
 * Immutable data class holding five Double values, with value equality.
 */
package org.callavia.phoneos.dex.components

data class Candle(val o: Double, val h: Double, val l: Double, val c: Double, val v: Double)
