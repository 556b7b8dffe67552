package com.solvevel.shared.util

import android.util.Log

/** 性能测试埋点：以 PMPerf 标签输出调试日志。 */
fun perfLog(msg: String) {
    // Debug-level output; filter logcat by the PMPerf tag to see only these timings.
    Log.d("PMPerf", msg)
}
