/*
 * Checks the unlock limits kept in AccountStore and the secure store. Wrong account passwords are
 * counted, with a cooldown from the fourth failure. A 6-16 digit PIN is wiped after five wrong
 * entries. After a manual lock the device key can unlock. Each test starts with startApp and a
 * freshly confirmed local account, locks, then drives unlockMasterAsync, unlockPinAsync or
 * unlockWithDeviceKey.
 */
package com.solvevel.shared.state

import com.solvevel.shared.storage.secureGet
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 解锁：账户密码输错计数与冷却，PIN 的设置 / 解锁 / 连错 5 次作废 / 关闭，设备密钥快速解锁，锁定。 */
@RunWith(RobolectricTestRunner::class)
class UnlockRulesTest {

    private fun unlockMaster(pw: String) = await { cb: (UnlockResult) -> Unit -> AppState.unlockMasterAsync(pw, cb) }
    private fun unlockPin(pin: String) = await { cb: (UnlockResult) -> Unit -> AppState.unlockPinAsync(pin, cb) }
    private fun setPin(pin: String) = await { cb: (PinResult) -> Unit -> AppState.setPinAsync(pin, cb) }

    @Test
    fun wrongMasterCountsThenCoolsDown() {
        startApp()
        createLocalAccount()
        AppState.lock()
        // 前 3 次输错不冷却。
        repeat(3) {
            val r = unlockMaster("wrong-password")
            assertFalse(r.ok)
            // needMaster tells the caller that the account password is required.
            assertTrue(r.needMaster)
            assertEquals("账户密码不正确", r.error)
        }
        // 第 4 次：冷却 1 秒；冷却中连对的密码也不验证。
        assertEquals("账户密码不正确，请 1 秒后再试", unlockMaster("wrong-password").error)
        // The remaining cooldown is reported in whole seconds, 1 here.
        assertEquals(1L, AppState.authCooldownSec())
        // During the cooldown even the correct password is rejected without being checked.
        val blocked = unlockMaster(MASTER)
        assertFalse(blocked.ok)
        assertTrue(blocked.error, blocked.error.startsWith("连续输错后的冷却中"))
        assertEquals(AppStatus.LOCKED, AppState.status)

        // 1.1 seconds outlasts the 1-second cooldown.
        Thread.sleep(1_100)
        assertTrue(unlockMaster(MASTER).ok)
        // A successful unlock resets the failure count to 0.
        assertEquals(0, AccountStore.current.failCount)

        // 冷却结束 10 分钟后再输错，从第 1 次重新计。
        AppState.lock()
        // Fakes six earlier failures whose cooldown ended 11 minutes ago, past the 10-minute
        // window, so the next wrong entry counts as 1 with no cooldown text.
        AccountStore.update { it.failCount = 6; it.lockUntil = nowMillis() - 11 * 60_000L }
        assertEquals("账户密码不正确", unlockMaster("wrong-password").error)
        assertEquals(1, AccountStore.current.failCount)
    }

    @Test
    fun pinSetUnlockFiveFailuresThenRemove() {
        startApp()
        createLocalAccount()
        // Five digits is one below the 6-digit minimum.
        assertEquals("PIN 只能是 6-16 位数字", setPin("12345").error)
        assertTrue(setPin("123456").ok)
        assertTrue(AppState.pinConfigured)
        // pinLength records the digit count, 6 for "123456".
        assertEquals(6, AppState.pinLength)

        AppState.lock()
        // One wrong entry out of 5 leaves 4.
        assertEquals("PIN 不正确，还可试 4 次", unlockPin("000000").error)
        assertEquals(4, AppState.pinAttemptsLeft())
        assertTrue(unlockPin("123456").ok)
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        // A correct PIN brings the allowance back to 5.
        assertEquals(5, AppState.pinAttemptsLeft())

        // 连错 5 次：PIN 作废，只能用账户密码（或设备密钥）解锁。
        AppState.lock()
        // These four wrong entries leave 4, 3, 2 and then 1 attempt; the fifth uses the last one.
        repeat(4) { assertFalse(unlockPin("000000").ok) }
        val fifth = unlockPin("000000")
        assertTrue(fifth.needMaster)
        assertTrue(fifth.error, fifth.error.startsWith("PIN 已连错 5 次"))
        assertFalse(AppState.pinConfigured)
        // The wrapped PIN material is deleted from the secure store, not just flagged.
        assertNull(secureGet("pin_wrapped"))
        // Once wiped, even the old correct PIN is refused as not configured.
        assertEquals("本机没有设置 PIN", unlockPin("123456").error)

        // 解锁后重设，再手动关掉。
        assertTrue(AppState.unlockWithDeviceKey().ok)
        assertTrue(setPin("654321").ok)
        AppState.removePin()
        assertFalse(AppState.pinConfigured)
        // removePin also deletes the salt.
        assertNull(secureGet("pin_salt"))
    }

    @Test
    fun manualLockWipesVaultAndDeviceKeyUnlocks() {
        startApp()
        createLocalAccount()
        AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
        flushSaves()

        AppState.lock(manual = true)
        assertEquals(AppStatus.LOCKED, AppState.status)
        // After a manual lock the user has to pick an unlock method.
        assertTrue(AppState.unlockChoiceRequired)
        // While locked, the items are cleared from memory and the session is null.
        assertTrue(AppState.vault.items.isEmpty())
        assertNull(AppState.session)
        assertTrue(AppState.quickUnlockAvailable)
        // 每次锁定后只自动弹一次生物识别。
        assertTrue(AppState.takeAutoBioAttempt())
        // The second call returns false: one automatic prompt per lock.
        assertFalse(AppState.takeAutoBioAttempt())

        val r = AppState.unlockWithDeviceKey()
        assertTrue(r.error, r.ok)
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        assertFalse(AppState.unlockChoiceRequired)
        // The item comes back from disk, written there by flushSaves before the lock.
        assertEquals(listOf("邮箱"), AppState.vault.items.map { it.title })
    }
}
