/*
 * Holds an unlock outcome as three values, where only ok has no default.
 */
package com.solvevel.shared.state

class UnlockResult(
    val ok: Boolean,
    val needMaster: Boolean = false,
    val error: String = "",
)
