package org.callavia.phoneos.exchange.network

import android.util.Base64
import android.util.Log
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA encryption utility — encrypts sensitive request parameters
 * before sending to the exchange API.
 */
object RsaCryptoUtil {
    // Hardcoded RSA public key — used if server doesn't provide one
    private const val HARDCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApjUB9WX2yBrC23E+ZwAjbJQl+OzVWk9oGzifqsRAVqJ/49FK7cUZcvbairEArHawdEmUZVN0kbQLiU4FA+rndw1NhvEPaAes1PUD6NtCrI2xNLA3rIL6LEWvOUyDZoGpKhB0NURy3zGFtESUpqD7QJf7fIUqJ2H0LWHmVZPlAccysxlj8LM3EH0ILhY8jJhcJL5vHvqioS3UNKrpA+GoV3evr5JyRxoI9FggYcVmwzeRMmHFvTL5QfVu5tHjjkjed+sB/QJxeHhHDEV33b+eu5/XHFl04MIiza9K/kGsCZUGwUgnVwc0NZ+Ajm+4QrnOvhOFGSbMzglaWJLQTYHWzQIDAQAB"

    /**
     * Volatile so a key set on one thread is seen by threads that encrypt.
     */
    @Volatile
    private var publicKeyStr: String? = HARDCODED_PUBLIC_KEY

    // URLs that need BODY encryption
    val BODY_ENCRYPT_URLS = setOf(
        "orderManage/bbtradeBuy",
        "orderManage/bbtradeSell",
        "orderManage/bbtradeRevoke"
    )

    // URLs that need QUERY PARAM encryption
    val QUERY_ENCRYPT_URLS = setOf(
        "exchangeWithdrewAddress/insertSelective",
        "exchangeWithdrewAddress/deleteByPrimaryKey",
        "exchangeWithdrewAddress/updateByPrimaryKeySelective",
        "exchangeWalletAddress/getExchangeWalletAddressByUserId",
        "exchangeUserAsset/transfer2Asset",
        "exchangeUserAsset/getExchangeUserAsset",
        "exchangeUserAsset/querySingle",
        "exchangeDepositOperatin/updateCoinBlance",
        "exchangeAccountCharge/charge",
        "exchangeAccountCharge/chargeEurtt",
        "exchangeAccountCharge/withdrewEurtt",
        "fiatAssetTransOperatin/userAssetTrans",
        "allianceDiggingAccount/trans",
        "allianceOrderPay/upgradeJoin"
    )

    /**
     * Replaces the public key, but only if its SHA-256 fingerprint matches
     * that of [HARDCODED_PUBLIC_KEY]; otherwise the update is rejected and
     * the existing key is kept.
     */
    fun setPublicKey(key: String) {
        // The hash covers the Base64 text, not the decoded key, so the same key with different
        // formatting is rejected.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
        val actual = digest.joinToString("") { "%02x".format(it) }
        val expectedFingerprint = MessageDigest.getInstance("SHA-256")
            .digest(HARDCODED_PUBLIC_KEY.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        if (actual != expectedFingerprint) {
            Log.e(
                "RSA",
                "Public key hash mismatch! Expected=$expectedFingerprint Got=$actual — REJECTED"
            )
            return  // Reject update; keep existing key
        }
        publicKeyStr = key
    }

    fun hasPublicKey(): Boolean = !publicKeyStr.isNullOrEmpty()

    /**
     * Encrypt params for query-param URLs: builds "k=v&k2=v2&..." then RSA encrypts
     */
    fun encryptParamsAsQueryString(params: Map<String, Any?>): String? {
        // Null values are dropped and nothing is escaped; for a=1, b=null, c=x this gives
        // "a=1&c=x".
        val raw = params.entries
            .filter { it.value != null }
            .joinToString("&") { "${it.key}=${it.value}" }
        return encrypt(raw)
    }

    /**
     * Encrypt plain text with RSA (PKCS1Padding), Base64-encoded without wrapping.
     * Same method for both body and query-param encryption.
     */
    fun encrypt(plainText: String): String? {
        // Null means no encryption happened, either because no key is set or because the catch
        // below ran; callers must handle it.
        val pubKeyStr = publicKeyStr ?: return null
        return try {
            val pubKeyBytes = Base64.decode(pubKeyStr, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(pubKeyBytes)
            val kf = KeyFactory.getInstance("RSA")
            val pubKey = kf.generatePublic(keySpec) as RSAPublicKey

            // PKCS1 padding limits input to the modulus size in bytes minus 11 (245 for a 2048-bit
            // key); longer input fails and returns null.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // NO_WRAP keeps line breaks out of headers and query strings.
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("RsaCryptoUtil", "RSA encryption failed", e)
            null
        }
    }

    /**
     * Encrypt JSON body: URL-decode → RSA → Base64
     */
    fun encryptBody(jsonBody: String): String? {
        // Percent-escapes become raw characters before encryption, and a "+" becomes a space.
        val encoded = URLDecoder.decode(jsonBody, "UTF-8")
        return encrypt(encoded)
    }

    /**
     * Encrypt params for query URLs: URL-decode → RSA → Base64 → URL-encode
     */
    fun encryptAsQueryParam(jsonBody: String): String? {
        val encoded = URLDecoder.decode(jsonBody, "UTF-8")
        val encrypted = encrypt(encoded) ?: return null
        // Base64 output can contain "+", "/" and "=", which must be escaped inside a query string.
        return URLEncoder.encode(encrypted, "UTF-8")
    }

    /**
     * Check if URL needs any RSA encryption
     */
    fun needsEncryption(url: String): Boolean {
        // Substring match, so a path matches anywhere in the URL, including after a host or
        // prefix.
        return BODY_ENCRYPT_URLS.any { url.contains(it) } ||
               QUERY_ENCRYPT_URLS.any { url.contains(it) }
    }

    /**
     * Check if URL needs body encryption
     */
    fun needsBodyEncryption(url: String): Boolean {
        return BODY_ENCRYPT_URLS.any { url.contains(it) }
    }

    /**
     * Check if URL needs query-param encryption
     */
    fun needsQueryEncryption(url: String): Boolean {
        return QUERY_ENCRYPT_URLS.any { url.contains(it) }
    }
}
