/*
 * Keeps string secrets in one EncryptedSharedPreferences file held in a process-wide field.
 * initSecureStore must run before the other functions are called. Until then securePut returns
 * false, secureGet returns null and secureRemove does nothing. Each key goes through
 * DataDir.scoped, and any exception falls back to those same results.
 */
package com.solvevel.shared.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private var prefs: SharedPreferences? = null

fun initSecureStore(context: Context) {
    // Later calls are no-ops, so the first context passed in is the one used.
    if (prefs != null) return
    // The master key under this alias lives in the Android Keystore and protects both key and
    // value encryption below.
    val masterKey = MasterKey.Builder(context, "pm_master_key")
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    prefs = EncryptedSharedPreferences.create(
        context, "pmsecure", masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}

// commit() (synchronous) not apply(), so the value is on disk before returning.
fun securePut(key: String, value: String): Boolean =
    prefs?.let { try { it.edit().putString(DataDir.scoped(key), value).commit() } catch (_: Exception) { false } } ?: false

fun secureGet(key: String): String? = try { prefs?.getString(DataDir.scoped(key), null) } catch (_: Exception) { null }

fun secureRemove(key: String) {
    // Uses apply(), so the removal is written to disk asynchronously, unlike securePut's commit().
    try { prefs?.edit()?.remove(DataDir.scoped(key))?.apply() } catch (_: Exception) {}
}
