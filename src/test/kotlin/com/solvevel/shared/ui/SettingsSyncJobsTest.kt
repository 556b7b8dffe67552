/*
 * Runs the sync-related settings flows (WebDAV page, device list, multi-account management, and
 * migration between local and WebDAV) against a DavServer started for each test on the local
 * loopback. The rule chain prepares the device, then aborts any migration left in AccountMigrate
 * and starts the server, and only then launches MainActivity; the server is closed after the
 * activity rule ends. A second phone is simulated with Devices, which has its own data directory,
 * secure storage and device key, and backToThisPhone switches back before the UI is driven.
 * Background work is awaited for up to 90 seconds, and the migration tests share
 * upThenBackToLocal, which uploads a local account and brings it back so later steps start from a
 * code already taken on the server.
 */
package com.solvevel.shared.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solvevel.android.MainActivity
import com.solvevel.android.backToThisPhone
import com.solvevel.android.awaitBackground
import com.solvevel.android.freshDevice
import com.solvevel.android.unlockedLocalAccount
import com.solvevel.android.clickText
import com.solvevel.android.field
import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.MASTER
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.flushSaves
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.sync.DavServer
import com.solvevel.shared.sync.Devices
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.SyncPhase
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 第 19–22 项的设置页：对着本机回环上的真 WebDAV 服务器，照用户的点法走。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsSyncJobsTest {

    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned in the rule's before(), so each test gets its own server.
     */
    private lateinit var dav: DavServer

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshDevice()).around(object : ExternalResource() {
        override fun before() {
            // Runs before the activity starts so that a migration left over from an earlier test
            // cannot carry on into this one.
            AccountMigrate.abort()
            dav = DavServer()
        }

        override fun after() = dav.close()
    }).around(compose)

    /**
     * Substring match, so a fragment such as a status code inside a longer error line is found.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Only the caller's condition ends the wait, with a 90-second limit.
     */
    private fun awaitBackground(start: () -> Unit, done: () -> Boolean) = awaitBackground(compose, 90, start, done)

    private fun back() = compose.onNodeWithContentDescription("返回").performClick().also { compose.waitForIdle() }

    /** 迁移页：填表，点「迁至 WebDAV 网盘」。 */
    private fun migrateForm() {
        clickText(compose, "将账户迁至 WebDAV 网盘")
        field(compose, "账户密码").performTextInput(MASTER)
        field(compose, "服务器地址").performTextReplacement(dav.url)
        field(compose, "账号").performTextReplacement(dav.user)
        field(compose, "网盘密码").performTextInput(dav.pass)
        // Clicked only while the setting is off, so repeated calls leave plain-text connections
        // allowed.
        if (!SettingsStore.current.allowInsecureWebdav) clickText(compose, "允许明文连接")
    }

    /** 迁回本地：账户密码，点「迁至本地」。 */
    private fun migrateToLocal() {
        clickText(compose, "将账户迁至本地")
        field(compose, "账户密码").performTextInput(MASTER)
        // Done when the account is local again and neither the button label nor the progress text
        // is still shown.
        awaitBackground({ clickText(compose, "迁至本地") }) { isLocalAccount() && !has("迁至本地") && !has("正在迁移") }
        back()
    }

    /** 连上服务器的网盘账户：先存好连接，再建账户。 */
    private fun onlineAccount() {
        // The insecure flag and credentials are stored before the account is created, so the new
        // account is a server account, as the last line checks; auto sync is off so only explicit
        // syncs run.
        SettingsStore.update { it.allowInsecureWebdav = true }
        WebdavJoin.saveCredentials(dav.url, dav.user, dav.pass)
        SettingsStore.update { it.webdavAutoSync = false }
        unlockedLocalAccount(compose)
        assertFalse(isLocalAccount())
    }

    /**
     * Waits until the sync manager leaves BUSY; the caller's condition then checks which phase it
     * ended in.
     */
    private fun syncNow(done: () -> Boolean) = awaitBackground({ clickText(compose, "立即同步") }) { SyncManager.phase != SyncPhase.BUSY && done() }

    /** WebDAV 页填服务器：先填错密码，立即同步报 401；改对后同步成功，状态行显示刚同步过。 */
    @Test
    fun job19_webDavPageWrongPasswordThenSyncNowAndStatusLine() {
        onlineAccount()
        clickText(compose, "我的")
        clickText(compose, "同步")
        clickText(compose, "WebDAV 网盘")
        field(compose, "地址").performTextReplacement(dav.url)
        field(compose, "账号").performTextReplacement(dav.user)
        // The wrong password goes into the page's form, so the next sync uses it and the server
        // rejects it with 401.
        field(compose, "密码").performTextReplacement("wrong-pass")
        back()
        syncNow { SyncManager.phase == SyncPhase.ERROR }
        assertTrue(has("401"))
        clickText(compose, "WebDAV 网盘")
        field(compose, "密码").performTextReplacement(dav.pass)
        back()
        syncNow { SyncManager.phase == SyncPhase.OK }
        assertTrue(has("上次同步 刚刚"))
        // After a successful sync, user.pmu exists in this account's directory on the server.
        assertTrue(java.io.File(dav.accountDir(SettingsStore.current.accountCode), "user.pmu").isFile)
    }

    /** 设备管理：另一台手机也加入了这个网盘账户；给本机改名，踢出那台。 */
    @Test
    fun job20_devicesPageRenameThisDeviceAndRevokeAnother() {
        onlineAccount()
        // A forced blocking sync uploads the account so the second phone can find it by its code.
        SyncManager.syncNowBlocking(force = true)
        val code = SettingsStore.current.accountCode
        // 另一台手机（自己的数据目录、安全存储和设备密钥）用账户代码 + 账户密码加入。
        val phones = Devices()
        phones.use("B")
        phones.connect(dav)
        // A null result from join means phone B joined without error.
        assertNull(WebdavJoin.join(MASTER, code))
        // Read while phone B is active, so this is B's device id.
        val other = DeviceIdentity.deviceId()
        // 回到本机：启动、解锁、同步。
        backToThisPhone()
        assertTrue(AppState.unlockWithMaster(MASTER).ok)
        SyncManager.syncNowBlocking(force = true)
        // After syncing again, this phone sees both devices in the profile.
        assertEquals(2, AppState.getProfileDevices().size)

        clickText(compose, "我的")
        clickText(compose, "账户管理")
        clickText(compose, "设备管理")
        clickText(compose, "改名")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("书房手机")
        clickText(compose, "保存")
        assertTrue(has("书房手机（本机）"))
        clickText(compose, "踢出")
        // 确认框里的「踢出」（弹窗在页面之后）。
        compose.onAllNodes(hasText("踢出") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForIdle()
        // Only this phone's own device id remains in the profile.
        assertEquals(listOf(DeviceIdentity.deviceId()), AppState.getProfileDevices().map { it.deviceId })
        assertFalse(AppState.getProfileDevices().any { it.deviceId == other })
        phones.close()
    }

    /** 点界面顺序里 [anchor] 之后第一个写着 [text] 的可点控件。 */
    private fun clickAfter(anchor: String, text: String) {
        val order = ArrayList<SemanticsNode>()
        // Depth-first pre-order traversal of each root in the unmerged tree, which yields the
        // nodes in on-screen order.
        fun walk(n: SemanticsNode) { order += n; n.children.forEach(::walk) }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        // Dropping the nodes before the anchor starts the search at that row; a missing anchor
        // gives index -1, and drop(-1) throws.
        val target = order.drop(order.indexOfFirst { anchor in texts(it) })
            .first { text in texts(it) && it.config.contains(SemanticsActions.OnClick) }
        // Matching by node id targets exactly the found node, even though several nodes share the
        // same text.
        compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }, useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }

    /**
     * As with the kick confirmation, the last clickable match is the button in the dialog shown on
     * top.
     */
    private fun lastClickable(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick().also { compose.waitForIdle() }

    /** 多账户：添加一个本地账户、添加一个登录网盘上已有账户的，切换过去，再删掉另一个。 */
    @Test
    fun job22_multiAccountAddLocalAddLoginSwitchAndDeleteAnother() {
        // 另一台手机在网盘上建好的账户「小明」。
        val phones = Devices()
        phones.use("B")
        phones.connect(dav)
        // Registered while phone B is active, so the account and its first sync belong to B; its
        // code is read before switching back.
        assertTrue(AppState.registerUser("小明", MASTER).ok)
        AppState.confirmRecoveryCode()
        SyncManager.syncNowBlocking(force = true)
        val cloud = SettingsStore.current.accountCode
        backToThisPhone()
        unlockedLocalAccount(compose)
        clickText(compose, "我的")
        clickText(compose, "设置")
        clickText(compose, "多账户管理")

        clickText(compose, "添加账户")
        clickText(compose, "创建新账户")
        clickText(compose, "创建本地账户")
        field(compose, "账户名").performTextInput("个人")
        field(compose, "账户密码").performTextInput(MASTER)
        field(compose, "确认账户密码").performTextInput(MASTER)
        awaitBackground({ clickText(compose, "创建") }) { has("已添加") }
        clickText(compose, "知道了")

        clickText(compose, "添加账户")
        clickText(compose, "登录已有账户")
        field(compose, "服务器地址").performTextInput(dav.url)
        field(compose, "账号").performTextInput(dav.user)
        field(compose, "网盘密码").performTextInput(dav.pass)
        clickText(compose, "允许明文连接")
        clickText(compose, "下一步")
        field(compose, "账户代码").performTextInput(cloud)
        field(compose, "账户密码").performTextInput(MASTER)
        awaitBackground({ clickText(compose, "登录") }) { has("已添加") }
        clickText(compose, "知道了")
        val personal = AppState.otherAccounts().first { it.name == "个人" }.code

        clickText(compose, "删除账户")
        // Several rows carry a delete button; this picks the one after the row named 个人, then
        // confirms it in the dialog.
        clickAfter("个人", "删除")
        lastClickable("删除")
        assertTrue(AccountRegistry.list().none { it.code == personal })

        clickText(compose, "切换账户")
        clickText(compose, "小明")
        assertEquals(cloud, DataDir.accountCode)
        // The account switched to stays locked until its password is entered.
        assertEquals(AppStatus.LOCKED, AppState.status)
        phones.close()
    }

    /** 本地账户迁上网盘（号位空），退回本地；再上云时号位上已有账户、说不是自己的：换一个账户代码后上云。 */
    @Test
    fun job21_migrateToWebDavBackToLocalAndUpAgainUnderANewCode() {
        // That code is now taken on the server by the earlier upload of this account.
        val code = upThenBackToLocal()
        migrateForm()
        // Because the code is taken, migration asks whether the existing cloud account is the
        // user's own.
        awaitBackground({ clickText(compose, "迁至 WebDAV 网盘") }) { has("是·我的") }
        // Answering no leads to uploading under a different code.
        clickText(compose, "否·换账户代码")
        awaitBackground({ clickText(compose, "换代码") }) { has("已迁到 WebDAV 网盘") }
        val newCode = SettingsStore.current.accountCode
        assertNotEquals(code, newCode)
        assertFalse(isLocalAccount())
        assertTrue(java.io.File(dav.accountDir(newCode), "user.pmu").isFile)
    }

    /** 冲突裁决：号位是自己的，验云端账户密码；本机改过的账号逐条选用云端那份，上云后本机也是云端那份。 */
    @Test
    fun conflictChoiceTakesTheCloudCopy() {
        upThenBackToLocal()
        // Changing the username after returning to local makes the cloud copy, still ming,
        // conflict with this entry.
        AppState.updateItem(work.id) { it.copy(username = "ming-local") }
        migrateForm()
        awaitBackground({ clickText(compose, "迁至 WebDAV 网盘") }) { has("是·我的") }
        clickText(compose, "是·我的")
        // Answering yes asks for the cloud account's password; the same MASTER opens it.
        field(compose, "输入那个云端账户的账户密码。开得开就说明是你自己的。").performTextInput(MASTER)
        // A notice about switching to the cloud vault key or the conflict page can appear first;
        // the notice is confirmed when it is shown.
        awaitBackground({ clickText(compose, "验证") }) { has("改用云端的库密钥") || has("处冲突") }
        if (has("改用云端的库密钥")) clickText(compose, "继续")
        clickText(compose, "逐条确认")
        clickText(compose, "云端")
        awaitBackground({ clickText(compose, "按所选上传") }) { has("已迁到 WebDAV 网盘") }
        // The chosen cloud value ming is now the local value as well.
        assertEquals("ming", AppState.vault.items.first { it.id == work.id }.username)
    }

    /**
     * Set by upThenBackToLocal and read later by conflictChoiceTakesTheCloudCopy.
     */
    private lateinit var work: VaultItem

    /** 本地账户（邮箱 / 工作）迁上网盘（号位空，直接上传），再退回本地；停在账户页。返回账户代码。 */
    private fun upThenBackToLocal(): String {
        unlockedLocalAccount(compose)
        val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
        work = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "ming") }
        flushSaves()
        clickText(compose, "我的")
        clickText(compose, "账户管理")
        migrateForm()
        // The code is still free on the server here, so the upload goes straight through without
        // the ownership question.
        awaitBackground({ clickText(compose, "迁至 WebDAV 网盘") }) { has("已迁到 WebDAV 网盘") }
        assertFalse(isLocalAccount())
        val code = SettingsStore.current.accountCode
        assertTrue(java.io.File(dav.accountDir(code), "user.pmu").isFile)
        back()
        // Ends on the account page with a local account whose code is still stored on the server.
        migrateToLocal()
        assertTrue(isLocalAccount())
        return code
    }
}
