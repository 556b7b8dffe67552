package com.solvevel.shared.storage

import com.solvevel.shared.crypto.b64Decode
import com.solvevel.shared.crypto.b64Encode

// ByteArray <-> Base64 helpers delegating to the platform b64Encode / b64Decode.
fun ByteArray.bytesToB64(): String = b64Encode(this)
fun String.b64ToBytes(): ByteArray = b64Decode(this)
