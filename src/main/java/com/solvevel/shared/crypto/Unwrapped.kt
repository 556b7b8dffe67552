package com.solvevel.shared.crypto

/**
 * Getters return the stored arrays themselves, and kek may be null.
 */
class Unwrapped(private val vk: ByteArray, private val kek: ByteArray?) {
    fun getVk(): ByteArray = vk
    fun getKek(): ByteArray? = kek
}
