/*
 * Runs sync scenarios between simulated phones against a loopback WebDAV server. Devices.use
 * switches to a phone's own data dir and secure store and boots the app, Devices.connect stores
 * the server credentials, and SyncManager.syncNowBlocking runs a round. Tests start from phone A's
 * online account and move between phones with back(), which boots, unlocks and syncs, so the
 * server is the only channel between phones. Checks cover the per-account server folder (user.pmu
 * plus one file per item under items), device lists, migration between local and cloud, and the
 * merge rules: newest edit wins, delete wins a tie, purged items stay gone, and foreign signatures
 * and plain http are refused.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.generateEcdhKeyPair
import com.solvevel.shared.crypto.rewriteUserProfile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.RevokeResult
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.securePut
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * WebDAV sync against a real WebDAV server on loopback: jobs 2, 3, 19, 20, 21, 22 and 8, then the rules the
 * sync rests on. A second phone is a second data dir, secure store and device key, used one after the other.
 */
@RunWith(RobolectricTestRunner::class)
class WebDavSyncTest {
    /**
     * A password that satisfies the rule, used on every phone.
     */
    private val master = "Kx9#mPq2!vLw"
    private lateinit var dav: DavServer
    private lateinit var devices: Devices

    /**
     * Every test gets a fresh server and a fresh set of phones; stop() removes both temp trees.
     */
    @Before fun start() { dav = DavServer(); devices = Devices() }
    @After fun stop() { dav.close(); devices.close() }

    /**
     * Blocks until the round ends, so the next assertion sees its outcome in SyncManager.phase and
     * message.
     */
    private fun sync() = SyncManager.syncNowBlocking(force = true)
    /**
     * A set, so neither order nor duplicates matter.
     */
    private fun titles() = AppState.vault.live().map { it.title }.toSet()
    /**
     * First match by title; the titles in these scenarios are unique.
     */
    private fun item(title: String): VaultItem = AppState.vault.items.first { it.title == title }
    /**
     * File names in one folder of the account on the server; a missing folder gives an empty set.
     */
    private fun serverFiles(code: String, dir: String) = File(dav.accountDir(code), dir).list().orEmpty().toSet()

    /** Phone A creates an online account: platform 邮箱 with the accounts 工作 and 旧号. Returns the account code. */
    private fun onlineAccountOnA(): String {
        devices.use("A")
        devices.connect(dav)
        // Registering after connect makes this an online account rather than a local one.
        val r = AppState.registerUser("小明", master)
        assertTrue(r.error, r.ok)
        AppState.confirmRecoveryCode()
        val p = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "邮箱") }
        AppState.addItem(p.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "ming", password = "pw-1") }
        AppState.addItem(p.id, ItemKind.ENTRY) { it.copy(title = "旧号", username = "ming0") }
        // The first round uploads the user file and the three items.
        sync()
        return SettingsStore.current.accountCode
    }

    /** Phone B joins the account [code] with the master password. */
    private fun joinOnB(code: String) {
        devices.use("B")
        devices.connect(dav)
        // join returns null on success, leaving B unlocked on the same account.
        assertNull(WebdavJoin.join(master, code))
    }

    /** Back to a phone that already has the account: start the app, unlock with [pw], sync. */
    private fun back(phone: String, pw: String = master) {
        devices.use(phone)
        // Every phone switch boots the app locked, so it has to unlock before syncing.
        assertTrue(AppState.unlockWithMaster(pw).ok)
        sync()
    }

    @Test fun job2_onlineAccountLandsOnTheServer() {
        val code = onlineAccountOnA()
        assertEquals(SyncPhase.OK, SyncManager.phase)
        assertTrue(File(dav.accountDir(code), "user.pmu").isFile)
        // Three items mean three files under items.
        assertEquals(3, serverFiles(code, "items").size)
        // The server lists exactly this one account, with its code in both fields of the pair.
        assertEquals(listOf(code to code), webdavListAccounts())
    }

    @Test fun job3_secondDeviceJoinsAndSeesTheItems() {
        joinOnB(onlineAccountOnA())
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        assertEquals(setOf("邮箱", "工作", "旧号"), titles())
        // Both phones now appear in the profile's device list.
        assertEquals(2, AppState.getProfileDevices().size)
    }

    @Test fun job19_editNewAndDeleteReachTheOtherDevice_wrongPasswordIsAnAuthFailure() {
        joinOnB(onlineAccountOnA())
        AppState.updateItem(item("工作").id) { it.copy(password = "pw-2") }
        AppState.addItem(item("邮箱").id, ItemKind.ENTRY) { it.copy(title = "私人") }
        AppState.softDelete(item("旧号").id)
        // B pushes its edit, addition and deletion; A pulls them in back("A").
        sync()
        back("A")
        // The soft-deleted 旧号 is expected to be missing from the titles on A.
        assertEquals(setOf("邮箱", "工作", "私人"), titles())
        assertEquals("pw-2", item("工作").password)

        // Overwrites the stored WebDAV password directly, so the next round gets HTTP 401.
        securePut("webdav_pass", "wrong-pass")
        sync()
        assertEquals(SyncPhase.ERROR, SyncManager.phase)
        assertTrue(SyncManager.message, SyncManager.message.contains("401"))
    }

    @Test fun job20_devicesListRenameRevoke_revokedDeviceKeepsItsDataLocally() {
        val code = onlineAccountOnA()
        joinOnB(code)
        // Read while B is the current phone, so b is B's device id.
        val b = DeviceIdentity.deviceId()
        back("A")
        AppState.renameThisDevice("书房电脑")
        val a = DeviceIdentity.deviceId()
        assertEquals(setOf(a, b), AppState.getProfileDevices().map { it.deviceId }.toSet())
        assertEquals("书房电脑", AppState.getProfileDevices().first { it.deviceId == a }.name)
        // Revoking B drops it from the list; the sync below pushes that to the server.
        assertEquals(RevokeResult.OK, AppState.revokeDevice(b))
        assertEquals(listOf(a), AppState.getProfileDevices().map { it.deviceId })
        sync()

        back("B")
        // On its next round B finds itself kicked; demoteToLocal keeps the items as a local
        // account.
        assertTrue(AccountRegistry.isKicked(code))
        assertTrue(AppState.demotedNotice)
        assertNull(AppState.demoteToLocal(true, master))
        assertTrue(isLocalAccount())
        assertEquals(setOf("邮箱", "工作", "旧号"), titles())
    }

    @Test fun job21_changeCodeMigrateWithConflictChoicesAndBackToLocal() {
        devices.use("A")
        assertTrue(AppState.registerUser("小明", master).ok)
        AppState.confirmRecoveryCode()
        val p = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "邮箱") }
        AppState.addItem(p.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "ming") }
        devices.use("A")   // a later start: the account now has its own folder
        assertTrue(AppState.unlockWithMaster(master).ok)
        val old = SettingsStore.current.accountCode
        // On success, message carries the new account code.
        val changed = AccountMigrate.changeCode()
        assertTrue(changed.message, changed.ok)
        val code = changed.message
        assertFalse(code == old)

        SettingsStore.update { it.allowInsecureWebdav = true }
        // EMPTY: the server holds nothing for this account yet.
        assertEquals(AccountMigrate.Slot.EMPTY, AccountMigrate.prepare(dav.url, dav.user, dav.pass).slot)
        val up = AccountMigrate.toCloud(dav.url, dav.user, dav.pass, master)
        assertTrue(up.message, up.ok)
        assertFalse(isLocalAccount())
        // Two items mean two files under the new code.
        assertEquals(2, serverFiles(code, "items").size)

        // Back to local; an edit made while local clashes with the copy still on the server.
        assertTrue(AccountMigrate.toLocal(master).ok)
        assertTrue(isLocalAccount())
        AppState.updateItem(item("工作").id) { it.copy(username = "ming-local") }
        SettingsStore.update { it.allowInsecureWebdav = true }
        // MINE: the server already holds this account's earlier upload.
        assertEquals(AccountMigrate.Slot.MINE, AccountMigrate.prepare(dav.url, dav.user, dav.pass).slot)
        // The remote password is checked before conflicts are scanned.
        assertTrue(AccountMigrate.verifyRemoteMaster(master).ok)
        val scan = AccountMigrate.scanConflicts()
        // Only 工作 clashes, and no platform does.
        assertEquals(listOf(item("工作").id), scan.entries.map { it.id } + scan.platforms.map { it.key })
        // Picking REMOTE for 工作 brings the server's username "ming" back over "ming-local".
        val r = AccountMigrate.toCloud(dav.url, dav.user, dav.pass, master, mapOf(item("工作").id to AccountMigrate.Pick.REMOTE))
        assertTrue(r.message, r.ok)
        assertEquals("ming", item("工作").username)
    }

    @Test fun job22_addAnAccountThatLogsInToAnExistingCloudAccount() {
        val code = onlineAccountOnA()
        devices.use("B")
        assertTrue(AppState.registerUser("本机账户", master).ok)
        AppState.confirmRecoveryCode()
        // null means success; B's own local account stays, and the cloud account is added beside
        // it.
        assertNull(AppState.loginAccount(dav.url, dav.user, dav.pass, code, master, allowInsecure = true))
        assertEquals("小明", AccountRegistry.nameOf(code))
        assertTrue(AppState.switchAccount(code))
        assertTrue(AppState.unlockWithMaster(master).ok)
        assertEquals(setOf("邮箱", "工作", "旧号"), titles())
    }

    @Test fun job8_masterChangedElsewhereNeedsReauth() {
        val code = onlineAccountOnA()
        joinOnB(code)
        back("A")
        val newMaster = "Zq7\$wEr4#tYu"
        // The change on A reaches the server with this round.
        assertTrue(AppState.changeMaster(master, newMaster))
        sync()

        back("B")
        // B sees the rotation on the sync inside back("B").
        assertTrue(AppState.pendingMasterRotated)
        AppState.applyMasterRotated()
        assertEquals(AppStatus.NEED_REAUTH, AppState.status)
        // Re-authentication with a code other than this phone's account is refused with this
        // message.
        assertEquals("账户代码不对：再认证只能接回本机这个账户", AppState.reauth("00000000", newMaster))
        assertNull(AppState.reauth(code, newMaster))
        assertEquals(AppStatus.UNLOCKED, AppState.status)
    }

    @Test fun newestEditWinsWhicheverDeviceSyncsLast() {
        joinOnB(onlineAccountOnA())
        back("A")
        AppState.updateItem(item("工作").id) { it.copy(password = "pw-older") }
        // A short pause so B's edit gets a later timestamp than A's unsynced edit.
        Thread.sleep(5)
        devices.use("B")
        assertTrue(AppState.unlockWithMaster(master).ok)
        AppState.updateItem(item("工作").id) { it.copy(password = "pw-newer") }
        // B syncs the newer edit first; A's older edit meets it in A's next round.
        sync()
        back("A")
        assertEquals("pw-newer", item("工作").password)
        // The losing password is kept in the item's history, not dropped.
        assertTrue(item("工作").pwHistory.any { it.pw == "pw-older" })
    }

    @Test fun deleteWinsATie() {
        joinOnB(onlineAccountOnA())
        val live = item("工作")
        // deletedAt equal to the live updatedAt makes an exact tie, and the deletion is expected
        // to win on A.
        AppState.replaceItems(AppState.vault.items.map {
            if (it.id == live.id) it.copy(deleted = true, deletedAt = live.updatedAt) else it
        })
        sync()
        back("A")
        assertTrue(item("工作").deleted)
    }

    @Test fun purgedItemsNeverComeBack() {
        val code = onlineAccountOnA()
        joinOnB(code)
        back("A")
        val gone = item("旧号").id
        AppState.softDelete(gone)
        AppState.purgeForever(gone)
        sync()
        back("B")
        // After A purged and synced, B's round still leaves three item files on the server.
        assertEquals(3, serverFiles(code, "items").size)
        back("A")
        assertFalse(AppState.vault.items.any { it.id == gone })
        // A's next round removes the purged item's file, leaving two.
        assertEquals(2, serverFiles(code, "items").size)
    }

    @Test fun anUntrustedWritersIdentityIsRefused() {
        onlineAccountOnA()
        val us = AppState.userSession!!
        val stranger = generateEcdhKeyPair()
        val (forged, _) = rewriteUserProfile(us, us.profile.copy(displayName = "冒名"), "stranger", stranger.privateKey)
        // Writes a profile signed with a key outside the device list straight to the server.
        assertTrue(WebDavItemBox().put("user.pmu", forged))
        sync()
        // The rewritten name is ignored in both the session and settings.
        assertEquals("小明", AppState.userSession!!.profile.displayName)
        assertEquals("小明", SettingsStore.current.accountName)
        // The same rewrite signed by a listed device is taken.
        val (signed, _) = rewriteUserProfile(us, us.profile.copy(displayName = "小明明"), DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
        // The same kind of rewrite, signed with this phone's device key, is accepted.
        assertTrue(WebDavItemBox().put("user.pmu", signed))
        sync()
        assertEquals("小明明", AppState.userSession!!.profile.displayName)
    }

    @Test fun plainHttpIsRefusedUnlessAllowed() {
        val code = onlineAccountOnA()
        SettingsStore.update { it.allowInsecureWebdav = false }
        AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "新平台") }
        sync()
        assertEquals(SyncPhase.ERROR, SyncManager.phase)
        assertTrue(SyncManager.message, SyncManager.message.contains("http://"))
        assertEquals(3, serverFiles(code, "items").size)
        SettingsStore.update { it.allowInsecureWebdav = true }
        sync()
        // Once allowed, the new item is uploaded as a fourth file.
        assertEquals(4, serverFiles(code, "items").size)
    }
}
