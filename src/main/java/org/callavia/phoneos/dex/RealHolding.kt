package org.callavia.phoneos.dex

/** A coin holding with its balance and its value in USDT. */
data class RealHolding(val coin: String, val balance: Double, val usdt: Double)
