package org.callavia.phoneos.dapp

// Data class for transaction request
data class TransactionRequest(
    val id: Int,
    val domain: String,
    val from: String,
    val to: String,
    val displayValue: String, // User-friendly value
    val valueHex: String,     // Raw hex value
    val dataHex: String,
    val estimatedGas: String
)
