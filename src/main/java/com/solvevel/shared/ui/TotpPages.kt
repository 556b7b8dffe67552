package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import com.solvevel.shared.crypto.OtpAuth
import com.solvevel.shared.crypto.parseOtpAuthUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the CPU-heavy image decode on Dispatchers.Default, off the caller's thread.
 */
private suspend fun decodeQrFromBytes(bytes: ByteArray): String? =
    withContext(Dispatchers.Default) { decodeQrFromImage(bytes) }

// Decodes a QR code from the picked image and opens the editor prefilled with the parsed otpauth URI.
private suspend fun loadPrefillFromImage(
    bytes: ByteArray,
    prefill: MutableState<OtpAuth?>,
    editor: MutableState<Boolean>,
    imgError: MutableState<Boolean>,
) {
    val text = decodeQrFromBytes(bytes)
    val parsed = text?.let { parseOtpAuthUri(it) }
    // A missing QR text and an unparsable URI both set imgError, and prefill is assigned before
    // the editor opens.
    if (parsed != null) {
        prefill.value = parsed
        editor.value = true
    } else imgError.value = true
}
