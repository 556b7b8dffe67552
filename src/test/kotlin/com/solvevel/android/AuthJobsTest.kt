/*
 * Runs the authentication flows end to end through MainActivity's UI, using the AppStart helpers,
 * with every test starting from a fresh device. Some tests walk the first-run wizard from the
 * welcome page; others prepare state directly through AppState and then operate the lock, reauth
 * or forgot-password pages. Cloud cases run a loopback DavServer, and Devices plays another phone
 * whose changes reach this phone only through sync. backToThisPhone() then reboots the app state.
 * Assertions check AppState and SettingsStore as well as the screen.
 */
package com.solvevel.android

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.MASTER
import com.solvevel.shared.state.PinResult
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.await
import com.solvevel.shared.state.createLocalAccount
import com.solvevel.shared.state.flushSaves
import com.solvevel.shared.storage.dataDir
import com.solvevel.shared.storage.joinPath
import com.solvevel.shared.storage.readText
import com.solvevel.shared.sync.DavServer
import com.solvevel.shared.sync.Devices
import com.solvevel.shared.sync.SyncManager
import com.solvevel.shared.sync.WebdavJoin
import com.solvevel.shared.util.ErrorLog
import com.solvevel.shared.vault.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** 从启动起的认证各项：首次引导、锁屏（账户密码 / PIN / 生物识别）、忘记密码、重新验证、锁定、错误日志。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AuthJobsTest {
    /**
     * Created unannotated and wrapped by chain, so the device reset runs before launch.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * freshDevice() as the outer rule resets state before the activity rule starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshDevice()).around(compose)

    private fun click(text: String) = clickText(compose, text)
    private fun type(key: String, text: String) = field(compose, key).performTextInput(text)
    private fun waitFor(text: String) = waitText(compose, text)
    /**
     * Forwards to the top-level condition waitFor; the two-argument call does not clash with the
     * private text version.
     */
    private fun waitUntil(cond: () -> Boolean) = waitFor(compose, cond)
    /**
     * Each digit is its own on-screen key, so "246810" is six separate clicks.
     */
    private fun pin(digits: String) = digits.forEach { click(it.toString()) }

    /** 建好本地账户，设好 PIN，锁上：停在锁屏。 */
    private fun lockedAccountWithPin(pin: String): String {
        // Returns the account key from creation, though the callers here only need the locked
        // state.
        val code = createLocalAccount()
        // setPinAsync reports through a callback; await blocks until it fires and yields the
        // PinResult.
        assertTrue(await { cb: (PinResult) -> Unit -> AppState.setPinAsync(pin, cb) }.ok)
        // Locking only after the PIN is set makes the lock page offer the PIN pad.
        AppState.lock()
        return code
    }

    @Test
    fun job1_firstRunWizardCreatesAccountSavesKeySetsPinAndTurnsOnBiometric() {
        waitFor("创建新账户")
        click("创建新账户")
        click("跳过，只在本机使用")
        type("如 工作、个人", "个人")
        type("账户密码", MASTER)
        type("确认账户密码", MASTER)
        click("创建账户")
        waitFor("保存账户密钥")
        // The key shown on the page is held here until it is acknowledged (job7 sees it empty
        // after 完成).
        val code = AppState.pendingRecoveryCode
        // 复制按钮：账户密钥旁边那个没有文字的可点控件。
        compose.onNode(hasClickAction() and hasAnySibling(hasText(code)) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        // Reads the system clipboard to prove the copy button copied the exact key.
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals(code, clip!!.primaryClip!!.getItemAt(0).text.toString())
        // The next button stays disabled until the saved-key acknowledgement is clicked.
        compose.onNodeWithText("下一步").assertIsNotEnabled()
        click("我已保存好账户密钥")
        click("下一步")
        waitFor("设置 PIN 码")
        // The same PIN is entered twice, once to set it and once to confirm it.
        pin("246810"); click("完成")
        pin("246810"); click("完成")
        waitFor("快捷解锁")
        assertTrue(AppState.pinConfigured)
        click("启用指纹解锁")
        // Robolectric's prompt is answered as a success, which completes biometric enrolment.
        answerPrompt(compose, ok = true)
        waitFor("密码库")
        assertTrue(SettingsStore.current.biometricEnabled)
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        assertEquals("个人", SettingsStore.current.accountName)
    }

    /** 引导的网盘步：填服务器、账号和网盘密码（http:// 须先允许明文连接），点下一步。 */
    private fun davStep(dav: DavServer) {
        type("服务器地址", dav.url)
        type("账号", dav.user)
        type("网盘密码", dav.pass)
        click("允许明文连接")
        click("下一步")
    }

    @Test
    fun job2_firstRunWithWebDavCreatesAnOnlineAccountThatSyncs() {
        DavServer().use { dav ->
            waitFor("创建新账户")
            click("创建新账户")
            davStep(dav)
            waitFor("账户加密后同步到刚才的网盘")
            type("如 工作、个人", "个人")
            type("账户密码", MASTER)
            type("确认账户密码", MASTER)
            click("创建账户")
            waitFor("保存账户密钥")
            // The account code is read from settings because the online account has no return
            // value here.
            val code = SettingsStore.current.accountCode
            assertEquals(dav.url, SettingsStore.current.webdavUrl)
            // Polls the server's account directory until user.pmu exists, showing the upload
            // happened without a manual sync.
            waitUntil { java.io.File(dav.accountDir(code), "user.pmu").isFile }
        }
    }

    @Test
    fun job3_secondDeviceLogsInToTheCloudAccountWithCodeAndPassword() {
        DavServer().use { dav ->
            // 另一台手机在网盘上建好账户，存了一条账号。
            val phones = Devices()
            // Switches storage to the simulated phone "A" before anything is created.
            phones.use("A")
            phones.connect(dav)
            // Creates the cloud account on phone A; it must succeed before the key is confirmed.
            assertTrue(AppState.registerUser("小明", MASTER).ok)
            AppState.confirmRecoveryCode()
            // The entry is added under the category's id, so the pulled item keeps its parent.
            val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
            AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "ming") }
            // Pending saves are written before the forced sync so the upload includes both items.
            flushSaves()
            SyncManager.syncNowBlocking(force = true)
            // The code is captured while phone A's settings are active; after backToThisPhone,
            // settings belong to this phone.
            val code = SettingsStore.current.accountCode
            // 回到这台新手机：像启动时那样 boot，停在引导页。
            backToThisPhone()

            waitFor("登录已有账户")
            click("登录已有账户")
            davStep(dav)
            waitFor("输入账户代码和账户密码")
            type("账户代码", code)
            type("账户密码", MASTER)
            click("登录")
            // 接入后解锁，随即同步一次，拉下那台手机存的账号。
            waitUntil { AppState.vault.items.any { it.title == "工作" } }
            assertEquals(AppStatus.UNLOCKED, AppState.status)
            assertEquals(code, SettingsStore.current.accountCode)
            assertEquals("ming", AppState.vault.items.single { it.title == "工作" }.username)
            // The simulated phones are closed before the server's use block ends.
            phones.close()
        }
    }

    @Test
    fun job4_lockPageUnlocksWithTheAccountPasswordAfterAWrongOne() {
        // A local account only, with no PIN, so the lock page shows the password field.
        createLocalAccount()
        AppState.lock()
        type("账户密码", "Wrong#Pass99")
        click("解锁")
        waitFor("账户密码不正确")
        assertEquals(AppStatus.LOCKED, AppState.status)
        // The field is cleared first, because performTextInput appends to existing text.
        field(compose, "账户密码").performTextClearance()
        type("账户密码", MASTER)
        click("解锁")
        waitUntil { AppState.status == AppStatus.UNLOCKED }
    }

    @Test
    fun job5_pinUnlockAfterAWrongPin() {
        lockedAccountWithPin("246810")
        waitFor("用账户密码解锁")
        pin("135790")
        // One wrong PIN leaves 4 attempts, out of the 5 that AuthRulesTest exhausts.
        waitFor("PIN 不正确，还可试 4 次")
        pin("246810")
        waitUntil { AppState.status == AppStatus.UNLOCKED }
    }

    @Test
    fun job6_biometricPromptOpensByItselfOnTheLockPageAndUnlocks() {
        createLocalAccount()
        // Biometrics are enabled in settings directly; the lock page is expected to open the
        // prompt without a click.
        SettingsStore.update { it.biometricEnabled = true }
        AppState.lock()
        answerPrompt(compose, ok = true)
        waitUntil { AppState.status == AppStatus.UNLOCKED }
    }

    @Test
    fun job7_forgotPasswordResetsItWithTheAccountKey() {
        val oldKey = createLocalAccount()
        AppState.lock()
        click("忘记账户密码")
        // The field is found by its label "52 位账户密钥".
        type("52 位账户密钥", oldKey)
        type("新账户密码", "Nw8\$tRq5!zPx")
        type("确认新账户密码", "Nw8\$tRq5!zPx")
        click("重设")
        waitFor("账户密钥已更新")
        val newKey = AppState.pendingRecoveryCode
        // A reset issues a fresh account key, so the old one is no longer current.
        assertNotEquals(oldKey, newKey)
        click("我已保存好账户密钥")
        click("完成")
        // Acknowledging and finishing clears the pending key.
        waitUntil { AppState.pendingRecoveryCode.isEmpty() }
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        AppState.lock()
        // A second lock and a direct unlock show the new password is the one stored.
        assertTrue(AppState.unlockWithMaster("Nw8\$tRq5!zPx").ok)
    }

    @Test
    fun job8_unlockSyncsByItselfFindsThePasswordChangedOnAnotherPhoneAndTheReauthPageJoinsAgain() {
        DavServer().use { dav ->
            // 本机建好网盘账户并同步；换手机期间不让本机的后台同步跑起来。
            SettingsStore.update { it.allowInsecureWebdav = true }
            WebdavJoin.saveCredentials(dav.url, dav.user, dav.pass)
            // Auto-sync is off so this phone does not sync while phone B acts.
            SettingsStore.update { it.webdavAutoSync = false }
            createLocalAccount()
            // A forced sync uploads this phone's account so phone B can join it.
            SyncManager.syncNowBlocking(true)
            val code = SettingsStore.current.accountCode
            // 另一台手机接入这个账户，改了账户密码。
            val phones = Devices()
            phones.use("B")
            phones.connect(dav)
            // join returns null on success.
            assertNull(WebdavJoin.join(MASTER, code))
            val newMaster = "Zq7\$wEr4#tYu"
            assertTrue(AppState.changeMaster(MASTER, newMaster))
            // Uploads the changed password so this phone can discover it.
            SyncManager.syncNowBlocking(true)
            // 回到本机，自动同步回到默认的开；用旧密码解锁，不点「立即同步」。
            backToThisPhone()
            // Auto-sync goes back on so the unlock triggers a sync by itself.
            SettingsStore.update { it.webdavAutoSync = true }
            type("账户密码", MASTER)
            click("解锁")
            // The old password still unlocks locally; the sync then finds the change and moves the
            // status to NEED_REAUTH.
            waitFor("账户密码已更改")
            assertEquals(AppStatus.NEED_REAUTH, AppState.status)
            // 重新验证：用新的账户密码接回这个账户。
            click("知道了")
            type("账户密码", newMaster)
            click("验证")
            waitUntil { AppState.status == AppStatus.UNLOCKED }
            phones.close()
        }
    }

    @Test
    fun job9_lockNowAndAutoLockWhenTheAppLeavesTheScreen() {
        createLocalAccount()
        // Both post-creation prompts are dismissed so the main screen with the lock icon is
        // showing.
        AppState.dismissPinPrompt()
        AppState.dismissBiometricPrompt()
        compose.onNodeWithContentDescription("锁定").performClick()
        waitFor("输入账户密码解锁")
        assertEquals(AppStatus.LOCKED, AppState.status)

        assertTrue(AppState.unlockWithMaster(MASTER).ok)
        // Moving the activity to CREATED stops it, as if the app left the screen.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Runs 500 ms of main-Looper time so any posted lock work completes before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(AppStatus.LOCKED, AppState.status)
    }

    @Test
    fun job26_aSwallowedExceptionLandsInErrorLog() {
        ErrorLog.report(IllegalStateException("后台同步出错"))
        // readText may give null when the log is missing; orEmpty turns that into a failing empty
        // string rather than a crash.
        val log = readText(joinPath(dataDir(), "error.log")).orEmpty()
        assertTrue(log, log.contains("IllegalStateException: 后台同步出错"))
        assertFalse(log.isBlank())
    }
}
