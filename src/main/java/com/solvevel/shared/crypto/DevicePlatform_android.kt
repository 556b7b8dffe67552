/*
 * Supplies the platform code for Android builds.
 */
package com.solvevel.shared.crypto

fun currentPlatformCode(): String = "android"
