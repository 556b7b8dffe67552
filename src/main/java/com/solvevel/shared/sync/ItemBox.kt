package com.solvevel.shared.sync

import java.io.IOException

/**
 * Platform-neutral item sync store.
 */
interface ItemBox {
    val name: String
    val isConfigured: Boolean
    /** Default pull interval. */
    val pullEveryMs: Long get() = 180_000L
    @Throws(IOException::class) fun get(path: String): String?
    /** Returns false when the write is refused. */
    @Throws(IOException::class)
    fun put(path: String, body: String): Boolean
    /** Uploads entries in order, stopping at the first refusal; returns how many were written. */
    @Throws(IOException::class)
    fun putAll(entries: List<Pair<String, String>>): Int {
        var uploaded = 0
        for ((path, body) in entries) {
            // Entries after a refusal are never attempted. With five entries and the third
            // refused, this returns 2. An exception from put propagates and the count is lost.
            if (!put(path, body)) break
            uploaded++
        }
        return uploaded
    }
    /** Returns true only when the manifest was written; unsupported by default. */
    @Throws(IOException::class)
    fun putManifest(body: String): Boolean = false
    fun del(path: String)
    fun list(dir: String): List<String>
}
