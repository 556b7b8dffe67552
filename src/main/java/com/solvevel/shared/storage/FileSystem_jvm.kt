/*
 * Wraps java.io.File for path-based reads, writes and deletes, turning most failures into null,
 * false or silence instead of exceptions. Text writes go to a temporary sibling file that is then
 * moved over the target, atomically where the file system allows. Byte writes go straight to the
 * target. Both writers create missing parent directories first.
 */
package com.solvevel.shared.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The result of mkdirs is ignored, so a directory that cannot be created only shows up later as a
 * failed write.
 */
private fun mkdirOrCheck(dir: File): File =
    dir.also { if (!it.exists()) it.mkdirs() }

internal fun fileExists(path: String): Boolean =
    File(path).isFile

internal fun readText(path: String): String? = try {
    File(path).takeIf { it.isFile }?.readText()
} catch (_: Exception) { null }

internal fun writeText(path: String, text: String): Boolean = try {
    val f = File(path)
    // parentFile is null for a bare file name, so no directory is created in that case.
    f.parentFile?.let { mkdirOrCheck(it) }
    // Write to a temp file, then rename it over the target (atomically where supported).
    val tmp = File(f.parentFile, f.name + "." + System.nanoTime() + ".tmp")
    tmp.writeText(text)
    try {
        Files.move(tmp.toPath(), f.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
        // On a file system without atomic moves this plain move still replaces an existing target,
        // but not in one step.
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    true
} catch (_: Exception) { false }

internal fun deleteFile(path: String) {
    try { File(path).delete() } catch (_: Exception) {}
}

/**
 * deleteRecursively may remove only part of the tree and report false, and that result is dropped.
 */
internal fun deleteDir(path: String) {
    try { File(path).deleteRecursively() } catch (_: Exception) {}
}

internal fun readBytes(path: String): ByteArray? = try {
    File(path).takeIf { it.isFile }?.readBytes()
} catch (_: Exception) { null }

/**
 * Unlike writeText, this writes in place with no temporary file.
 */
internal fun writeBytes(path: String, bytes: ByteArray): Boolean = try {
    val f = File(path)
    f.parentFile?.let { mkdirOrCheck(it) }
    f.writeBytes(bytes)
    true
} catch (_: Exception) { false }

/**
 * A relative dir resolves against the process working directory.
 */
internal fun joinPath(dir: String, name: String): String =
    File(dir, name).absolutePath
