package com.solvevel.shared.sync

/** Aggregate result for one sync pass. */
class ItemRound(
    val merged: Int,
    val uploaded: Int,
    val queued: Int,
    val swept: Int,
    val migratedLegacy: Boolean,
    val undecryptable: Int = 0,
    val legacyNote: String = "",
    val identityNote: String = "",
)
