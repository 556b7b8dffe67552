/*
 * Shared setup for the state tests. startApp boots the app the way the app does, after clearing
 * secure-store keys left by earlier tests. await turns a callback-style AppState call into a
 * blocking result. createLocalAccount registers and confirms an account. Tests call startApp first
 * and wrap every Async entry in await before asserting.
 */
package com.solvevel.shared.state

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solvevel.android.FakeAndroidKeyStore
import com.solvevel.shared.design.initHaptic
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.initSecureStore
import com.solvevel.shared.storage.initStorage
import com.solvevel.shared.storage.secureRemove
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** 测试用账户密码（满足密码规则）。 */
const val MASTER = "Kx7#pQ2!vLm9"

/** 按 MainActivity 的顺序起一次启动：存储、安全存储（换成测试用的假 Keystore）、触感、boot，数据目录是本测试新建的。 */
fun startApp() {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // The fake keystore has to be installed before initSecureStore opens the secure store on top
    // of it.
    FakeAndroidKeyStore.install()
    initStorage(ctx)
    initSecureStore(ctx)
    initHaptic(ctx)
    // AppState 与安全存储在 Robolectric 的沙箱里跨测试存活：清掉上个测试的首个账户留在根作用域的键。
    DataDir.accountCode = null
    listOf("vault_key", "user_pepper", "pin_salt", "pin_wrapped", "pin_len", "pending_recovery", "webdav_pass")
        .forEach(::secureRemove)
    // boot runs after the cleanup, so it finds no account and starts at NEED_SETUP.
    AppState.boot()
}

/** 调一个带 onDone 的异步入口，等它回报（有的入口把 onDone 投回主线程，等的同时让主线程的消息跑起来）。 */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    // Completed from whichever thread runs the callback.
    val done = CompletableFuture<T>()
    call { done.complete(it) }
    // Two-minute cap; after it, done.get with its 1-second timeout throws TimeoutException instead
    // of hanging.
    val deadline = System.currentTimeMillis() + 120_000
    while (!done.isDone && System.currentTimeMillis() < deadline) {
        // Runs the queued main-looper work so callbacks posted to the main thread can fire.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return done.get(1, TimeUnit.SECONDS)
}

/** 等排队中的库文件写入落盘（saveDispatcher 单线程，按序执行）。 */
fun flushSaves() = runBlocking(AppState.saveDispatcher) {}

/** 新建一个本地账户（v3），确认恢复码，回到解锁后的主界面状态；返回恢复码。 */
fun createLocalAccount(name: String = "阿明", master: String = MASTER): String {
    val r = await { cb: (RegisterResult) -> Unit -> AppState.registerUserAsync(name, master, cb) }
    // check throws IllegalStateException carrying the register error text.
    check(r.ok) { r.error }
    // Confirming moves the status to UNLOCKED, as tapping through the recovery-code screen does.
    AppState.confirmRecoveryCode()
    return r.recoveryCode
}
