/*
 * Formats epoch-millisecond timestamps as local date-time text, zero-padding each field so widths
 * stay fixed.
 */
package com.solvevel.shared.util

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** 2 位补零 */
private fun two(v: Int) = v.toString().padStart(2, '0')

/** 按系统时区格式化为 yyyy-MM-dd HH:mm；非正数返回"未知时间" */
fun formatStamp(at: Long): String {
    // Zero and negative stamps are treated as unset.
    if (at <= 0L) return "未知时间"
    val lt = Instant.fromEpochMilliseconds(at).toLocalDateTime(TimeZone.currentSystemDefault())
    return "${lt.year}-${two(lt.monthNumber)}-${two(lt.dayOfMonth)} ${two(lt.hour)}:${two(lt.minute)}"
}
