/*
 * Checks that AppState keeps one current account while another is created, switched to and
 * deleted, with DataDir.accountCode and AccountRegistry recording which accounts exist and which
 * is current. createAccountAsync reports null on success and leaves the original account unlocked.
 * switchAccount always lands locked. deleteAccount returns an error text for the account in use
 * and null once it has removed another account's files.
 */
package com.solvevel.shared.state

import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.accountDirOf
import com.solvevel.shared.storage.fileExists
import com.solvevel.shared.vault.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 多账户：在现用账户旁再建一个本地账户，切换过去，再删掉另一个。 */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    @Test
    fun addSwitchAndDeleteAnotherAccount() {
        startApp()
        createLocalAccount("甲")
        AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "甲的邮箱") }
        // Waits for the queued vault write so the item is on disk before a second account is
        // created.
        flushSaves()

        val second = "Yw6%hJ3@sDf5"
        assertNull(await { cb: (String?) -> Unit -> AppState.createAccountAsync("乙", second, null, onDone = cb) })
        // 建完回到原账户，仍是解锁状态。
        val first = DataDir.accountCode!!
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        assertEquals(listOf("甲的邮箱"), AppState.vault.items.map { it.title })
        val other = AppState.otherAccounts().single()
        assertEquals("乙", AccountRegistry.nameOf(other.code))

        assertTrue(AppState.switchAccount(other.code))
        assertEquals(other.code, DataDir.accountCode)
        assertEquals(AppStatus.LOCKED, AppState.status)
        assertTrue(await { cb: (UnlockResult) -> Unit -> AppState.unlockMasterAsync(second, cb) }.ok)
        assertTrue(AppState.vault.items.isEmpty())
        // Deleting the account currently in use is refused with this message.
        assertEquals("不能删除当前正在使用的账户", AppState.deleteAccount(other.code))

        assertTrue(AppState.switchAccount(first))
        // The switch back also locks; the device key reopens it without the account password.
        assertTrue(AppState.unlockWithDeviceKey().ok)
        assertNull(AppState.deleteAccount(other.code))
        assertEquals(listOf(first), AccountRegistry.list().map { it.code })
        // The path comes from accountDirOf, so the removed account's user file must be gone from
        // its folder.
        assertFalse(fileExists(accountDirOf(other.code) + "/user.pmu"))
    }
}
