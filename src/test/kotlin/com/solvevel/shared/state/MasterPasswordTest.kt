/*
 * Covers the account password lifecycle through AppState: a reset with the recovery code while
 * locked, a profile rename, a password check before showing the code, and a password change. Both
 * resetMasterWithRecoveryAsync and changeMasterAsync are expected to issue a new recovery code,
 * which then appears as both pendingRecoveryCode and currentRecoveryCode, and to make the old
 * password fail on the next unlock.
 */
package com.solvevel.shared.state

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 账户密码：用恢复码重设，改名、改密码、验密后看恢复码。 */
@RunWith(RobolectricTestRunner::class)
class MasterPasswordTest {

    /**
     * A second password that also satisfies the password rule.
     */
    private val newMaster = "Zq4\$wT8&nRb2"

    private fun unlockMaster(pw: String) = await { cb: (UnlockResult) -> Unit -> AppState.unlockMasterAsync(pw, cb) }
    /**
     * The callback gets null on success, or the error text shown to the user.
     */
    private fun reset(code: String) = await { cb: (String?) -> Unit -> AppState.resetMasterWithRecoveryAsync(code, newMaster, cb) }

    @Test
    fun forgottenMasterIsResetWithRecoveryCode() {
        startApp()
        val code = createLocalAccount()
        AppState.lock()

        // A too-short input fails the format check before any comparison with the stored code.
        assertEquals("账户密钥格式不对（52 位字母数字，可带横杠）", reset("ABCD-EFGH"))
        // Only the first character changes (to B if it was A, otherwise to A), so the input stays
        // valid base32 of the right length and can only fail as a mismatch.
        val other = (if (code[0] == 'A') "B" else "A") + code.substring(1)
        assertEquals("账户密钥不对", reset(other))
        // 小写、去掉横杠也认。
        assertNull(reset(code.lowercase().replace("-", "")))
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        // 重设后换了新恢复码。
        val fresh = AppState.pendingRecoveryCode
        assertTrue(fresh.isNotEmpty())
        assertNotEquals(code, fresh)

        AppState.lock()
        assertFalse(unlockMaster(MASTER).ok)
        assertTrue(unlockMaster(newMaster).ok)
        assertEquals(fresh, AppState.currentRecoveryCode())
    }

    @Test
    fun renameChangeMasterAndShowRecoveryAfterCheck() {
        startApp()
        val code = createLocalAccount()

        // Leading and trailing spaces are trimmed before the name reaches both settings and the
        // session profile.
        AppState.setProfileDisplayName("  小红 ")
        assertEquals("小红", SettingsStore.current.accountName)
        assertEquals("小红", AppState.userSession?.profile?.displayName)

        // 看恢复码前先验账户密码。
        assertFalse(await { cb: (Boolean) -> Unit -> AppState.verifyMasterAsync("wrong-password", cb) })
        assertTrue(await { cb: (Boolean) -> Unit -> AppState.verifyMasterAsync(MASTER, cb) })
        // After a successful check, the current code is readable and equals the one from
        // registration.
        assertEquals(code, AppState.currentRecoveryCode())

        assertFalse(await { cb: (Boolean) -> Unit -> AppState.changeMasterAsync("wrong-password", newMaster, cb) })
        assertTrue(await { cb: (Boolean) -> Unit -> AppState.changeMasterAsync(MASTER, newMaster, cb) })
        // 改密码同时换恢复码。
        val fresh = AppState.currentRecoveryCode()
        assertEquals(fresh, AppState.pendingRecoveryCode)
        assertNotEquals(code, fresh)

        // After a restart, only the new password unlocks, and the new display name is still there.
        AppState.boot()
        assertFalse(unlockMaster(MASTER).ok)
        assertTrue(unlockMaster(newMaster).ok)
        assertEquals("小红", AppState.userSession?.profile?.displayName)
    }
}
