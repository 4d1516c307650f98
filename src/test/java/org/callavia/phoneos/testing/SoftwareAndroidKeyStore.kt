/*
 * Keeps every generated key in one process-wide map, which both the generator and every keystore
 * instance use. So a key made under an alias can be read back by any later
 * KeyStore.getInstance("AndroidKeyStore") in the same JVM, across tests. install must run before
 * anything asks for the provider.
 */
package org.callavia.phoneos.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric has no "AndroidKeyStore" provider. This registers a software one under that name:
 * its KeyGenerator makes a JDK AES key and files it under the spec's alias in an in-memory
 * keystore that its KeyStore reads. Enough for MasterKey and EncryptedSharedPreferences.
 */
object SoftwareAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    /**
     * Concurrent map, since keys can be written and read from different threads.
     */
    private val keys: MutableMap<String, Key> = ConcurrentHashMap()

    fun install() {
        // Repeated calls add only one provider, because the lookup is by name.
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "software AndroidKeyStore for tests") {
            init {
                // Registers the KeyStore type under the provider's own name, so
                // getInstance("AndroidKeyStore") yields a MapKeyStore.
                putService(service("KeyStore", NAME) { MapKeyStore() })
                putService(service("KeyGenerator", "AES") { AesGenerator() })
            }

            // The class name is never used, because newInstance is overridden to call make, which
            // builds a fresh SPI for each getInstance.
            fun service(type: String, alg: String, make: () -> Any) =
                object : Service(this, type, alg, "unused", null, null) {
                    override fun newInstance(param: Any?) = make()
                }
        })
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        /**
         * Init calls without a spec leave spec null, so a later generateKey fails its
         * checkNotNull.
         */
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any spec that isn't a KeyGenParameterSpec throws ClassCastException here.
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec)
            // Key size comes from the spec: for example, keySize 256 gives a 256-bit AES key from
            // the JDK's SunJCE provider.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(s.keySize) }.generateKey()
            // Generating again under the same alias replaces the earlier key.
            keys[s.keystoreAlias] = key
            return key
        }
    }

    private class MapKeyStore : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) {
            keys[a] = k
        }
        /**
         * Raw-byte and certificate entries throw IllegalStateException through error.
         */
        override fun engineSetKeyEntry(a: String, k: ByteArray?, c: Array<out Certificate>?) = error("unsupported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = error("unsupported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?) = null
        /**
         * Store and load do nothing, so the KeyStore.load call that callers must make succeeds and
         * the keys stay only in memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    }
}
