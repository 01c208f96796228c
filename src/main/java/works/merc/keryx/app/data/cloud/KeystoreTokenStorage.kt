/*
 * Keeps cloud credentials encrypted with an AES key held by the Android keystore. Where the
 * keystore is not there, or fails, the credentials go to the plaintext fallback store instead,
 * and the save outcome says so.
 */
package works.merc.keryx.app.data.cloud

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.platform.AppDirs

private const val ANDROID_KEYSTORE = "AndroidKeyStore"
private const val TRANSFORMATION = "AES/GCM/NoPadding"
private const val IV_BYTES = 12
private const val TAG_BITS = 128

/**
 * [TokenStorage] for one provider ([providerId]): the encrypted file `tokens-<id>.enc` under
 * [dir], its key under the alias `keryx_tokens_<id>`, and [fallback] for when that fails.
 */
class KeystoreTokenStorage(
    private val fallback: TokenStorage,
    private val providerId: String,
    private val dir: () -> String = { AppDirs.appDataDir() },
    private val json: Json = Json { ignoreUnknownKeys = true },
) : TokenStorage {
    private val alias get() = "keryx_tokens_$providerId"
    private val file: File get() = File(dir(), "tokens-$providerId.enc")

    override fun save(credentials: CloudCredentials): TokenSaveOutcome {
        val plain = json.encodeToString(CloudCredentials.serializer(), credentials).encodeToByteArray()
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
            file.writeBytes(cipher.iv + cipher.doFinal(plain))
            // A plaintext copy from an earlier fallback save must not outlive the secure one.
            fallback.clear()
            TokenSaveOutcome.SECURE
        } catch (e: Exception) {
            Log.warn(TOKEN_STORAGE_LOG_TAG, "Keystore unavailable for $providerId; using the fallback store", e)
            fallback.save(credentials)
        }
    }

    override fun load(): CloudCredentials? {
        if (!file.exists()) return fallback.load()
        return try {
            val bytes = file.readBytes()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
            val plain = cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES).decodeToString()
            json.decodeFromString(CloudCredentials.serializer(), plain)
        } catch (e: Exception) {
            Log.warn(TOKEN_STORAGE_LOG_TAG, "Could not decrypt the $providerId tokens", e)
            fallback.load()
        }
    }

    override fun clear(): TokenClearOutcome {
        val secureCleared = !file.exists() || file.delete()
        runCatching { keyStore().deleteEntry(alias) }
        val fallbackCleared = fallback.clear() == TokenClearOutcome.CLEARED
        return if (secureCleared && fallbackCleared) TokenClearOutcome.CLEARED else TokenClearOutcome.DATA_MAY_REMAIN
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun key(): SecretKey = keyStore().getKey(alias, null) as? SecretKey
        ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
        }.generateKey()
}
