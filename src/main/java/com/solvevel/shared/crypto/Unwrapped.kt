package com.solvevel.shared.crypto

/** The stored arrays themselves; kek may be null. */
class Unwrapped(val vk: ByteArray, val kek: ByteArray?)
