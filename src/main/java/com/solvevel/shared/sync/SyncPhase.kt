package com.solvevel.shared.sync

/** 同步状态。 */
enum class SyncPhase { IDLE, BUSY, OK, ERROR }
