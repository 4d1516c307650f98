package org.callavia.phoneos.wallet

import kotlin.text.Charsets

import org.web3j.crypto.Credentials
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/**
 * Create an EIP-191 personal_sign signer.
 * Uses web3j's Sign.signPrefixedMessage() which applies the "\x19Ethereum Signed Message:\n" prefix.
 * Signs raw UTF-8 bytes of the challenge — do NOT abi.encode it first.
 */
fun makeEip191Signer(credentials: Credentials): suspend (String) -> String = { challenge ->
    val challengeBytes = challenge.toByteArray(Charsets.UTF_8)
    val signatureData = Sign.signPrefixedMessage(challengeBytes, credentials.ecKeyPair)
    val r = Numeric.toHexStringNoPrefix(signatureData.r).padStart(64, '0')
    val s = Numeric.toHexStringNoPrefix(signatureData.s).padStart(64, '0')
    val v = String.format("%02x", signatureData.v[0].toInt() and 0xFF)
    "0x$r$s$v"
}
