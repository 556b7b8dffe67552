/*
 * Tells Nav's composer what to create: a platform, a token host, or an account under a parent.
 */
package com.solvevel.shared.ui

sealed interface NewTarget {
    data class Platform(val tokenHost: Boolean = false) : NewTarget
    data class Account(val parentId: String) : NewTarget
}
