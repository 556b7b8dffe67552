/*
 * Routes throwables to one replaceable sink, walks cause chains, and turns unlock failures into a
 * logged, user-facing message.
 */
package com.solvevel.shared.util

/**
 * 进程级错误日志接收点（由各端入口装上真正的写日志实现）。
 * 没装 sink 时什么也不做；sink 自己抛出的异常被吞掉，不会再次上报。
 */
object ErrorLog {
    /**
     * Null until an entry point installs one; report invokes it on the caller's thread.
     */
    var sink: ((Throwable) -> Unit)? = null
    fun report(t: Throwable) {
        runCatching { sink?.invoke(t) }
    }
}

/** 沿 cause 链上去，找到最根本的那个异常。 */
fun Throwable.rootCause(): Throwable {
    var e = this
    // Returns the receiver itself when it has no cause.
    while (e.cause != null) e = e.cause!!
    return e
}

/**
 * 把解锁失败的原始异常换算成给用户看的中文一句。
 * 先把原始异常写进错误日志，再沿 cause 链找到根本原因：
 * 类定义丢失（NoClassDefFoundError / ClassNotFoundException / LinkageError）提示彻底退出再重新打开，
 * 内存不足单独提示，其它情况带上根本异常的类名和原始消息。
 */
fun describeUnlockFailure(t: Throwable): String {
    ErrorLog.report(t)
    val root = t.rootCause()
    return when (root) {
        is NoClassDefFoundError, is ClassNotFoundException,
        is LinkageError ->
            "程序代码在运行中被更新过，内存里已经对不上了：请从托盘彻底退出再重新打开（库文件不会被改动）"
        is OutOfMemoryError ->
            "内存不足，先关掉再重开一次"
        else -> {
            val typeName = root.javaClass.simpleName
            // A null or blank message adds nothing; otherwise a leading space separates it, e.g.
            // "IOException disk full".
            val detail = root.message?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
            "解锁出错：$typeName$detail（详情已写入日志）"
        }
    }
}
