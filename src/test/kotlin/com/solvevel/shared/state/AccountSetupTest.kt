/*
 * Drives the two first-run paths through AppState, each starting from the fresh data dir that
 * startApp prepares. The v3 path registers a user, holds the recovery code in pendingRecoveryCode
 * until confirmRecoveryCode, then unlocks with a PIN prompt pending. The legacy setupAsync path
 * writes only a vault file. Both paths then prove the account password still unlocks after a
 * restart or lock, and the legacy path expects its first unlock to create the user file so that a
 * recovery code exists.
 */
package com.solvevel.shared.state

import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.fileExists
import com.solvevel.shared.storage.vaultFilePath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 第一次使用：建本地账户（v3 用户文件 / 旧版 v2 库文件），恢复码，重启后用账户密码解锁。 */
@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {

    @Test
    fun localAccountShowsRecoveryCodeAndUnlocksAfterRestart() {
        startApp()
        assertEquals(AppStatus.NEED_SETUP, AppState.status)
        // await blocks until the callback fires while pumping the main looper, so r is already the
        // final result here.
        val r = await { cb: (RegisterResult) -> Unit -> AppState.registerUserAsync("阿明", MASTER, cb) }
        assertTrue(r.error, r.ok)
        // 恢复码：52 个 base32 字符，4 个一组、13 组，用横杠连接。
        assertTrue(r.recoveryCode, Regex("[A-Z2-7]{4}(-[A-Z2-7]{4}){12}").matches(r.recoveryCode))
        // Before confirmation, the code returned to the caller and the pending one must be the
        // same string.
        assertEquals(r.recoveryCode, AppState.pendingRecoveryCode)
        assertTrue(AppState.setupFlowPin)
        // 确认恢复码 → 进入主界面，接着提示设 PIN。
        AppState.confirmRecoveryCode()
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        assertTrue(AppState.pinPromptPending)

        // 重启：账户搬进 accounts/<代码>/，锁着，账户密码解锁，库和恢复码都还在。
        AppState.boot()
        assertEquals(AppStatus.LOCKED, AppState.status)
        // The account code in settings must match the folder DataDir now points at.
        assertEquals(SettingsStore.current.accountCode, DataDir.accountCode)
        assertEquals("阿明", SettingsStore.current.accountName)
        val u = await { cb: (UnlockResult) -> Unit -> AppState.unlockMasterAsync(MASTER, cb) }
        assertTrue(u.error, u.ok)
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        // Equal to the code issued at registration, so the recovery code survived the restart.
        assertEquals(r.recoveryCode, AppState.currentRecoveryCode())
    }

    @Test
    fun legacySetupCreatesVaultAndFirstUnlockUpgradesToUserFile() {
        startApp()
        // 太短的账户密码什么也不建，报失败。
        assertFalse(await { cb: (Boolean) -> Unit -> AppState.setupAsync("老账户", "short", cb) })
        assertEquals(AppStatus.NEED_SETUP, AppState.status)

        assertTrue(await { cb: (Boolean) -> Unit -> AppState.setupAsync("老账户", MASTER, cb) })
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        assertTrue(fileExists(vaultFilePath()))
        // No user file yet is the precondition that lets the check after unlocking show an
        // upgrade.
        assertFalse(AppState.hasUserFile())

        AppState.lock()
        val u = await { cb: (UnlockResult) -> Unit -> AppState.unlockMasterAsync(MASTER, cb) }
        assertTrue(u.error, u.ok)
        // 第一次解锁顺手建出 v3 用户文件，恢复码随之可看。
        assertTrue(AppState.hasUserFile())
        assertNotNull(AppState.currentRecoveryCode())
    }
}
