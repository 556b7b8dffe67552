/*
 * Resolves the storage root under filesDir and switches account files to accounts/<code>/ while an
 * account code is set.
 */
package com.solvevel.shared.storage

import android.content.Context
import java.io.File

/**
 * initStorage must run before any path function, or reading this lateinit property throws.
 */
private lateinit var appFilesDir: String

/** Sets up storage: pmdata inside filesDir. */
fun initStorage(context: Context) {
    appFilesDir = File(context.filesDir, "pmdata").absolutePath
}

fun dataDir(): String {
    // A blank code counts as unset, so paths fall back to the root.
    val acc = DataDir.accountCode?.takeIf { it.isNotBlank() }
    return if (acc != null) {
        accountDirOf(acc)
    } else appFilesDir
}
fun dataBaseDir(): String = appFilesDir
