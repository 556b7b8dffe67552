/*
 * Exercises AppState's item operations on one unlocked account. Items are added under a parent,
 * updated, reordered, soft-deleted, restored and purged, then reloaded from disk after a lock. The
 * second test drives itemsForSync and applySyncItems with hand-built VaultItems. It pins the
 * 30-day trash window and the rule that a purged id, recorded in purgedSnapshot, is not brought
 * back by sync.
 */
package com.solvevel.shared.state

import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 库条目：添加平台与账号、改密码留历史、拖动排序、删到回收站、还原、彻底删除；回收站 30 天。 */
@RunWith(RobolectricTestRunner::class)
class VaultItemsTest {

    /**
     * Throws NoSuchElementException when the id is absent.
     */
    private fun item(id: String) = AppState.vault.items.first { it.id == id }

    @Test
    fun addEditReorderTrashRestorePurge() {
        startApp()
        createLocalAccount()
        val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱", url = "https://mail.example") }
        val a1 = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "u1", password = "pw1") }
        val a2 = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "私人", username = "u2", password = "pw2") }
        // pwSetAt is stamped when the account is created with a password.
        assertTrue(a1.pwSetAt > 0)

        // The replaced password pw1 moves into pwHistory.
        AppState.updateItem(a1.id) { it.copy(password = "pw1-new") }
        assertEquals("pw1-new", item(a1.id).password)
        assertEquals(listOf("pw1"), item(a1.id).pwHistory.map { it.pw })

        // Order sets sortKey in steps of 1000 by position: a2 first gets 1000, a1 second gets
        // 2000.
        AppState.reorderEntries(listOf(a2.id, a1.id))
        assertEquals(1000L, item(a2.id).sortKey)
        assertEquals(2000L, item(a1.id).sortKey)

        // 删平台连同其下账号进回收站；还原平台把它们一起带回。
        AppState.softDelete(mail.id)
        // Deleting the platform takes both of its accounts along, so all three items are in the
        // trash.
        assertTrue(AppState.vault.items.all { it.deleted })
        AppState.restore(mail.id)
        assertTrue(AppState.vault.items.none { it.deleted })

        AppState.softDelete(a2.id)
        // Purging drops the item from the list and records its id in purgedSnapshot.
        AppState.purgeForever(a2.id)
        assertFalse(AppState.vault.items.any { it.id == a2.id })
        assertTrue(a2.id in AppState.purgedSnapshot())

        // 落盘后锁上再开：改动都还在。
        flushSaves()
        AppState.lock()
        assertTrue(AppState.unlockWithDeviceKey().ok)
        // After the reload a2 is still gone and mail precedes a1.
        assertEquals(listOf(mail.id, a1.id), AppState.vault.items.map { it.id })
        assertEquals(listOf("pw1"), item(a1.id).pwHistory.map { it.pw })
        assertEquals(2000L, item(a1.id).sortKey)
    }

    @Test
    fun trashKeepsThirtyDaysAndPurgedItemsStayGone() {
        startApp()
        createLocalAccount()
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = nowMillis()
        val purged = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "已彻底删除") }
        AppState.softDelete(purged.id)
        AppState.purgeForever(purged.id)
        // replaceItems swaps the whole list, but the purged id stays recorded.
        AppState.replaceItems(listOf(
            VaultItem("old", title = "31 天前删的", deleted = true, deletedAt = now - 31 * day, updatedAt = now - 31 * day),
            VaultItem("recent", title = "昨天删的", deleted = true, deletedAt = now - day, updatedAt = now - day),
        ))
        // Trash older than 30 days is left out of sync: the 31-day item is dropped, and the 1-day
        // item is kept.
        assertEquals(listOf("recent"), AppState.itemsForSync().map { it.id })

        // 同步合并时：过了 30 天的回收站条目清掉；别处传回的已彻底删除条目不复活。
        val changes = AppState.applySyncItems(listOf(
            purged.copy(deleted = false),
            VaultItem("new", title = "别处新建", updatedAt = now),
        ))
        // The test expects exactly one change: the new item; the undeleted copy of the purged item
        // is refused.
        assertEquals(1, changes)
        // old has aged out of the trash and purged did not come back, leaving recent and new.
        assertEquals(setOf("recent", "new"), AppState.vault.items.map { it.id }.toSet())
    }
}
