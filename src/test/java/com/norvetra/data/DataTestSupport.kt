/*
 * Shared helpers for the Robolectric data tests: the test Application, reflective resets of the
 * process-wide database singleton and of FileProvider's static root cache, a Song builder with
 * defaults, and an in-memory AndroidKeyStore provider. Database tests call resetDatabase or
 * freshDatabase first, so each test opens a new instance instead of the previous test's rows.
 * FakeAndroidKeyStore.install must run before anything asks the JCA for an "AndroidKeyStore"
 * KeyStore or AES KeyGenerator. Its Generator and Store share one alias-to-key map.
 */
package com.norvetra.data

import android.app.Application
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.norvetra.data.local.AppDatabase
import com.norvetra.data.model.FileType
import com.norvetra.data.model.Song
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
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * A getter, not a stored value, so each access fetches the current test's Application rather than
 * one cached by an earlier test.
 */
internal val context: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Closes and forgets the process-wide database and deletes its file, so the next
 * AppDatabase.getDatabase opens what is on disk then.
 */
internal fun resetDatabase() {
    // Reaches the private static INSTANCE field by name, so renaming that field in AppDatabase
    // makes this throw NoSuchFieldException.
    val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (instance.get(null) as AppDatabase?)?.close()
    instance.set(null, null)
    // Context.deleteDatabase removes the file together with its journal files, so nothing of the
    // old schema or rows is left.
    context.deleteDatabase("norvetra_database")
}

/** FileProvider keeps its roots in a static cache, where a former test's cache dir is gone. */
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * MigrationTest calls resetDatabase alone instead, so it can write an old-version file before
 * anything opens it.
 */
internal fun freshDatabase(): AppDatabase {
    resetDatabase()
    return AppDatabase.getDatabase(context)
}

internal fun song(
    id: String,
    title: String,
    artist: String? = null,
    fileUri: String = "content://docs/$id.pdf",
    contentHash: String? = null,
    genre: String? = null,
    tags: List<String> = emptyList(),
    fileType: FileType = FileType.PDF,
) = Song(id, title, artist, genre, null, tags, Uri.parse(fileUri), fileType, 1L, 1L, contentHash = contentHash)

/**
 * Robolectric has no AndroidKeyStore, which AuthManager's EncryptedSharedPreferences needs; this
 * provider stands in for it with AES keys kept in memory.
 */
internal object FakeAndroidKeyStore {
    // Lives in a Kotlin object, so keys stay for the whole JVM process and survive from one test
    // to the next.
    private val keys = HashMap<String, SecretKey>()

    // The Security provider list is process-wide, so the null check keeps repeated setUp calls
    // from registering a second provider. JCA creates the listed classes by name through
    // reflection, which is why Generator and Store are public classes with no-argument
    // constructors.
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(object : Provider("AndroidKeyStore", "1", "in memory") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Only a KeyGenParameterSpec is accepted; any other spec fails with ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Uses whichever other provider supplies plain AES, at 256 bits, and files the key under
         * the alias from the last init.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias] = it }
    }

    // Reads straight from the shared map, and load and store do nothing. Setting an entry throws,
    // so keys enter only through Generator, and no certificate is ever returned.
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }
}
