package com.solvevel.shared.storage

import com.solvevel.shared.crypto.b64Decode
import com.solvevel.shared.crypto.b64Encode

// ByteArray <-> Base64 helpers delegating to the platform b64Encode / b64Decode.
fun bytesToB64(b: ByteArray): String = b64Encode(b)
fun b64ToBytes(s: String): ByteArray? = b64Decode(s)
