package org.callavia.phoneos.wallet

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Standard (SLIP-0010) Ed25519 derivation, used for Solana keys.
 */
object StandardDerivation {

    class Ed25519Node(val privateKey: ByteArray, val chainCode: ByteArray)

    /**
     * SLIP-0010 Ed25519: master = HMAC-SHA512("ed25519 seed", seed); every path index is hardened.
     */
    fun ed25519DerivePath(seed: ByteArray, path: IntArray): Ed25519Node {
        var node = split(hmacSha512("ed25519 seed".toByteArray(Charsets.UTF_8), seed))
        for (index in path) {
            val data = ByteBuffer.allocate(37)
                .put(0)
                .put(node.privateKey)
                .putInt(index or HARDENED)
                .array()
            node = split(hmacSha512(node.chainCode, data))
        }
        return node
    }

    /** 32-byte Ed25519 public key of a 32-byte private key (seed). */
    fun ed25519PublicKey(privateKey32: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(privateKey32, 0).generatePublicKey().encoded

    private const val HARDENED = 0x80000000.toInt()

    private fun split(i: ByteArray) = Ed25519Node(i.copyOfRange(0, 32), i.copyOfRange(32, 64))

    private fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").run {
            init(SecretKeySpec(key, "HmacSHA512"))
            doFinal(data)
        }
}
