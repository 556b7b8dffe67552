// Stand-in for the device's Android Keystore (stubs/): Robolectric has none. Installed by the tests and the app's
// Robolectric start before the secure store opens, never by the app's own code.
package com.solvevel.android

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no Android Keystore: registers a JCA provider named "AndroidKeyStore" (KeyStore + AES KeyGenerator)
 * that keeps secret keys in memory, enough for androidx.security MasterKey / EncryptedSharedPreferences (Tink).
 */
object FakeAndroidKeyStore {
    private val keys = HashMap<String, SecretKey>()

    fun install() {
        Security.removeProvider("AndroidKeyStore") // a provider from another Robolectric sandbox class loader
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory fake for tests") {
            init {
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", "FakeKeyStore", null, null) {
                    override fun newInstance(param: Any?): Any = FakeKeyStore()
                })
                putService(object : Service(this, "KeyGenerator", "AES", "FakeAesKeyGenerator", null, null) {
                    override fun newInstance(param: Any?): Any = FakeAesKeyGenerator()
                })
            }
        })
    }

    class FakeAesKeyGenerator : KeyGeneratorSpi() {
        private var alias = "default"
        private var bits = 256
        private var random = SecureRandom()
        override fun engineInit(r: SecureRandom?) { r?.let { random = it } }
        override fun engineInit(size: Int, r: SecureRandom?) { bits = size; engineInit(r) }
        override fun engineInit(spec: AlgorithmParameterSpec, r: SecureRandom?) { // android KeyGenParameterSpec
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).let { if (it > 0) bits = it }
            engineInit(r)
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    class FakeKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time on every call for any stored alias, whereas the Android Keystore
         * reports when the entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
