/*
 * Creates the account through AppState.setup and reports whether that left the app unlocked.
 * setupSync turns a false outcome into an exception, which the async wrapper treats as failure.
 */
package com.solvevel.shared.state

internal class SetupTask(
    private val onDone: (Boolean) -> Unit,
    private val account: String,
    private val master: String,
) {
    fun execute() {
        val result = runCatching { AppState.setup(account, master) }
        // Returning without an exception is not enough: if status is anything other than UNLOCKED
        // afterwards, the outcome is still false.
        val ok = result.isSuccess && AppState.status == AppStatus.UNLOCKED
        AppState.busy = false
        onDone(ok)
    }
}

/** [AppState.setupAsync] 调用的执行体：跑一遍本任务；没建成（没抛异常但也没进入解锁状态）时抛出，外壳据此报失败。 */
internal fun AppState.setupSync(account: String, master: String) {
    var ok = false
    SetupTask({ ok = it }, account, master).execute()
    check(ok) { "账户没有建成" }
}
