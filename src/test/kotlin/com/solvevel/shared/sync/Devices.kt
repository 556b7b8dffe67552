package com.solvevel.shared.sync

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.solvevel.android.FakeAndroidKeyStore
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.initSecureStore
import com.solvevel.shared.storage.initStorage
import java.io.File
import java.nio.file.Files

/**
 * Plays several phones one after the other in one test process: each device has its own data dir, its own
 * secure store (so its own device key) and starts the way MainActivity does (initStorage, initSecureStore, boot).
 */
class Devices {
    private val base: File = Files.createTempDirectory("devices").toFile()

    init { FakeAndroidKeyStore.install() }

    /** Switches to the phone [name] (a new one on first use) and boots the app on it. */
    fun use(name: String) {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val phone = object : ContextWrapper(app) {
            override fun getFilesDir(): File = File(base, name).apply { mkdirs() }
            override fun getSharedPreferences(n: String, mode: Int): SharedPreferences =
                app.getSharedPreferences("${n}_$name", mode)
            // Tink keeps the store's keysets through the application context: keep those per phone too.
            override fun getApplicationContext(): Context = this
        }
        // The secure store opens once per process (as on a phone): a second phone needs it opened afresh.
        Class.forName("com.solvevel.shared.storage.SecureStore_androidKt").getDeclaredField("prefs")
            .apply { isAccessible = true }.set(null, null)
        AccountMigrate.abort()
        initStorage(phone)
        initSecureStore(phone)
        DataDir.accountCode = null
        AppState.boot()
    }

    /** Points the current account at [dav] the way the WebDAV settings do (http needs the insecure switch). */
    fun connect(dav: DavServer, pass: String = dav.pass) {
        SettingsStore.update { it.allowInsecureWebdav = true }
        WebdavJoin.saveCredentials(dav.url, dav.user, pass)
        // Only the tests' own "sync now" runs: no debounced background round between two steps.
        SettingsStore.update { it.webdavAutoSync = false }
    }

    fun close() { base.deleteRecursively() }
}
