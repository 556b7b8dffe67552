/*
 * Keeps the avatar as one file at avatarFilePath and exposes a version counter that the UI reads
 * to redraw. Local crops write the file and also pass the bytes to AppState as Base64. Remote
 * updates only write the file, and only when the bytes differ. Clearing deletes the file and sends
 * an empty value.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.solvevel.shared.state.AppState
import com.solvevel.shared.storage.avatarFilePath
import com.solvevel.shared.storage.bytesToB64
import com.solvevel.shared.storage.deleteFile
import com.solvevel.shared.storage.fileExists
import com.solvevel.shared.storage.readBytes
import com.solvevel.shared.storage.writeBytes
import com.solvevel.shared.util.flushUiState

/**
 * 头像存储。单一源：[avatarFilePath] 指向的文件。
 * 写入或清除后 [version] +1，界面据此重绘。
 */
object AvatarStore {

    /** 变更计数：写入或清除后 +1，供界面重绘。 */
    var version by mutableIntStateOf(0)
        /**
         * Only this object bumps the counter, so views that read it redraw after each change made
         * here.
         */
        private set

    /** 是否已设置过头像（文件存在）。 */
    fun has(): Boolean = fileExists(avatarFilePath())

    /** 渲染用位图（无文件返 null）。 */
    fun image(): ImageBitmap? = readBytes(avatarFilePath())?.decodeImageBitmap()

    /** 写入裁剪后的头像字节，并以 Base64 同步到 [AppState.setProfileAvatar]。 */
    fun setCropped(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // The counter is bumped and the profile updated only if the write succeeds; a failed write
        // leaves everything as it was.
        if (writeBytes(avatarFilePath(), bytes)) {
            version++
            flushUiState()
            // Base64 of the same bytes is sent after the local file is written.
            AppState.setProfileAvatar(bytesToB64(bytes))
        }
    }

    /**
     * 应用云端下发的头像，写入同一文件。
     * 字节未变时不写入、不刷新。
     */
    fun applyRemote(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val cur = readBytes(avatarFilePath())
        // A missing file or different content triggers a write. Identical bytes change nothing,
        // which avoids a needless redraw. Remote avatars are not sent back through
        // setProfileAvatar.
        if (cur == null || !cur.contentEquals(bytes)) {
            if (writeBytes(avatarFilePath(), bytes)) {
                version++
                flushUiState()
            }
        }
    }

    /** 清除头像（删文件）。 */
    fun clear() {
        // The counter is bumped and the profile cleared whatever deleteFile reports.
        deleteFile(avatarFilePath())
        version++
        flushUiState()
        AppState.setProfileAvatar("")
    }
}
