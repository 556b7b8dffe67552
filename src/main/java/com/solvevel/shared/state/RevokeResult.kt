package com.solvevel.shared.state

// 吊销结果。
enum class RevokeResult { OK, NEED_MASTER, FAILED }
