/*
 * Packs and unpacks zip archives entirely in memory. Any exception yields null instead of being
 * thrown, so callers must check for null.
 */
package com.solvevel.shared.export

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

// JVM 端 zip 打包 / 解包;出错时返回 null。

fun zipPack(entries: List<Pair<String, ByteArray>>): ByteArray? = try {
    val bout = ByteArrayOutputStream()
    // Closing through use writes the archive trailer, so toByteArray must come after this block.
    ZipOutputStream(bout).use { z ->
        entries.forEach { (name, data) ->
            z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry()
        }
    }
    bout.toByteArray()
} catch (e: Exception) {
    null
}

fun zipUnpack(bytes: ByteArray): Map<String, ByteArray>? = try {
    val out = LinkedHashMap<String, ByteArray>()
    ZipInputStream(bytes.inputStream()).use { z ->
        while (true) {
            val e = z.nextEntry ?: break
            // Directory entries are skipped. A repeated name keeps its last data, and
            // LinkedHashMap preserves archive order.
            if (!e.isDirectory) out[e.name] = z.readBytes()
            z.closeEntry()
        }
    }
    out
} catch (e: Exception) {
    null
}
