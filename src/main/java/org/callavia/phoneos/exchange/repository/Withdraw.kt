package org.callavia.phoneos.exchange.repository

import org.callavia.phoneos.exchange.model.ApiResponse
import org.callavia.phoneos.exchange.network.RsaCryptoUtil

/** Withdraws coin to an address; the password is RSA-encrypted before it is sent. */
internal suspend fun withdraw(
    repository: ExchangeRepository,
    password: String,
    coinName: String,
    amount: Double,
    address: String,
    coinId: Int,
    fee: Double,
    chainType: String
): ApiResponse<Any> {
    // Encrypt password with RSA before sending; the request is not sent if encryption fails
    val encryptedPassword = RsaCryptoUtil.encrypt(password)
        ?: throw IllegalStateException("Password encryption failed")
    // The same address value is sent under both "toAddress" and "address".
    val request = mapOf<String, Any>(
        "coinName" to coinName,
        "amount" to amount,
        "toAddress" to address,
        "address" to address,
        "coinId" to coinId,
        "fee" to fee,
        "password" to encryptedPassword,
        "chainType" to chainType,
        "userId" to repository.authManager.userId
    )
    // userId is read from authManager when the request is built, not passed in.
    return repository.api.withdrawCoin(request)
}
