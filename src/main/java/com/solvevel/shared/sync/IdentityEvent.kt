package com.solvevel.shared.sync

/** Identity change observed on the sync remote. */
enum class IdentityEvent { NONE, REMOVED, MASTER_ROTATED }
