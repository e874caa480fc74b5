// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory JCA provider of
// that name. Its AES KeyGenerator and EC KeyPairGenerator take the alias and parameters from
// KeyGenParameterSpec; an EC entry carries a self-signed certificate made with bcprov. The tests
// and the launcher install it before the app touches the keystore.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V1CertificateGenerator

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = entries[alias]
        override fun engineGetCertificateChain(alias: String) = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String) = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificate
        /**
         * Gives null, where the device keystore gives the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Refuses key import, which the device keystore allows through setEntry with
         * KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys)
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("In memory only")
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Needs KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs KeyGenParameterSpec")
        /**
         * Only the alias and key size are used, so purposes, block modes and user-authentication
         * rules go unenforced, unlike on a device. With no size set, the spec reports -1 and -1 /
         * 8 gives 0 bytes, so SecretKeySpec throws, where the device defaults AES to 128 bits.
         */
        override fun engineGenerateKey(): SecretKey {
            // This key's bytes can be read back, while device keystore keys return null from
            // getEncoded.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(key)
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs KeyGenParameterSpec")
        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val name = X500Principal("CN=${spec.keystoreAlias}")
            val cert = X509V1CertificateGenerator().apply {
                setSerialNumber(BigInteger.ONE)
                setIssuerDN(name)
                setSubjectDN(name)
                setNotBefore(Date())
                setNotAfter(Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000))
                setPublicKey(pair.public)
                setSignatureAlgorithm("SHA256withECDSA")
            }.generate(pair.private)
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(cert))
            return pair
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, KeyStore.Entry>()

        /** Adds the provider once per JVM; keys live until the JVM ends or [clear] runs. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }

        fun clear() = entries.clear()
    }
}
