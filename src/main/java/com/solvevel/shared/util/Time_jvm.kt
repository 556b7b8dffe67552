package com.solvevel.shared.util

import java.util.UUID

/** 当前毫秒时间戳 */
fun nowMillis(): Long = System.currentTimeMillis()

/** 随机 UUID 字符串 */
fun uuid(): String = UUID.randomUUID().toString()
