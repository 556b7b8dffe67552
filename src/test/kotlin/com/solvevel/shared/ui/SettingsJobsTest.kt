/*
 * Walks the Mine menu and the settings pages of an unlocked local account through Compose UI
 * actions, checking each change in SettingsStore, AppState or AppC instead of only on screen.
 * Small helpers sit on the shared android test utilities: opens clicks a row, waits for a text on
 * the new page and goes back; passGate answers the account-password dialog that guards PIN and
 * biometric changes; enterPin types a PIN twice on the keypad. Work that runs in the background,
 * such as password checks, PIN saving and key changes, is awaited through awaitBackground, which
 * needs AppState not busy and the caller's condition true within 60 seconds.
 */
package com.solvevel.shared.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.solvevel.android.MainActivity
import com.solvevel.android.answerPrompt
import com.solvevel.android.awaitBackground
import com.solvevel.android.freshDevice
import com.solvevel.android.unlockedLocalAccount
import com.solvevel.android.clickText
import com.solvevel.android.field
import com.solvevel.android.waitFor
import com.solvevel.android.waitText
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.DEFAULT_THEME
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.MASTER
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.PinResult
import com.solvevel.shared.state.await
import com.solvevel.shared.state.flushSaves
import com.solvevel.shared.vault.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** 第 14–18、25 项：「我的」菜单与设置索引、账户、安全、外观与触感、回收站、关于；从一个已解锁的本地账户起，照用户的点法走。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsJobsTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshDevice()).around(compose)

    /**
     * Holds the account key returned at setup; the password-change test overwrites it with the new
     * key read off the screen, then expects the reveal dialog to show that value.
     */
    private lateinit var recovery: String

    /** 新建本地账户，跳过建档后的 PIN / 生物识别提示，进到主界面。 */
    private fun unlocked() {
        recovery = unlockedLocalAccount(compose)
    }

    private fun openMine() {
        unlocked()
        clickText(compose, "我的")
    }

    /**
     * Idles after the click so the previous page has composed again before the next click.
     */
    private fun back() = compose.onNodeWithContentDescription("返回").performClick().also { compose.waitForIdle() }

    /** 点一行，等页面上的 [mark] 出现，再返回。 */
    private fun opens(row: String, mark: String) {
        clickText(compose, row)
        waitText(compose, mark)
        back()
    }

    @Test
    fun everyMineMenuAndSettingsIndexRowOpensItsPage() {
        openMine()
        opens("账户管理", "账户代码")
        opens("外观设置", "主题色")
        opens("安全设置", "快速解锁")
        opens("同步", "立即同步")
        opens("导入与导出", "导出表格（xlsx）")
        opens("震动反馈", "启用触感反馈")
        opens("关于", "赞赏")

        // The settings index has more rows than the Mine menu; rows that open a page go through
        // opens, while the membership check only shows a toast.
        clickText(compose, "设置")
        waitText(compose, "回收站")
        opens("外观设置", "主题色")
        opens("安全设置", "快速解锁")
        opens("沙盒账户管理", "账户代码")
        opens("设备管理", "（本机）")
        clickText(compose, "检查会员更新")
        // ShadowToast records the latest toast text, so this check needs no UI node.
        assertEquals("已检查更新", ShadowToast.getTextOfLatestToast())
        // A fresh account has nothing in the trash and no pending import, so these pages show
        // their empty-state text.
        opens("回收站", "回收站是空的")
        opens("导入冲突", "没有待处理的导入")
        opens("WebDAV", "地址")
        opens("多账户管理", "添加账户")
    }

    @Test
    fun accountRenameChangeMasterShowRecoveryCodeAndLogOut() {
        openMine()
        clickText(compose, "账户管理")
        clickText(compose, "账户名")
        // Replacement clears the prefilled current name instead of appending to it.
        field(compose, "账户名").performTextReplacement("小红")
        clickText(compose, "保存")
        assertEquals("小红", SettingsStore.current.accountName)
        compose.onNodeWithText("小红").assertExists()

        // 原密码错一次：报错、弹窗不关；再用对的原密码改成新密码。
        val newMaster = "Nw8#kT4!zQp2"
        clickText(compose, "更改账户密码")
        field(compose, "原账户密码").performTextInput("Wrong#Pass99")
        // The new password is 12 characters, above the stated minimum of 8, so only the wrong old
        // password can trigger the error.
        field(compose, "新账户密码（至少 8 位）").performTextInput(newMaster)
        field(compose, "确认新账户密码").performTextInput(newMaster)
        awaitBackground({ clickText(compose, "更改") }) { has("原账户密码错误或写入失败") }
        // Only the old password is corrected; both new-password fields keep what was typed.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(MASTER)
        awaitBackground({ clickText(compose, "更改") }) { has("账户密钥已更新") }
        // 改密码后账户密钥随之更新：记下新密钥，确认已保存。
        val key = Regex("[A-Z0-9]{4}(-[A-Z0-9]{4})+")
        // Collects the text of every node containing a dash and keeps the first made of groups of
        // four uppercase letters or digits joined by dashes, such as ABCD-1234-EFGH; other dashed
        // labels are skipped.
        recovery = compose.onAllNodes(hasText("-", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.first { key.matches(it) }
        clickText(compose, "我已保存好账户密钥")
        clickText(compose, "完成")

        // 显示密钥：先过账户密码（新的），再看到当前的账户密钥。
        clickText(compose, "显示密钥")
        field(compose, "账户密码").performTextInput(newMaster)
        // Passes only once the dialog shows the key recorded after the change, so it proves both
        // that the new password works and that the key did not change again.
        awaitBackground({ clickText(compose, "确认") }) { has(recovery) }
        clickText(compose, "完成")

        clickText(compose, "退出登录")
        clickText(compose, "退出")
        // Logging out of the test's single account returns the app to setup rather than to the
        // lock screen.
        compose.waitUntil(10_000) { AppState.status == AppStatus.NEED_SETUP }
    }

    @Test
    fun securityPinSetChangeRemoveBiometricAndAutoLock() {
        openMine()
        clickText(compose, "安全设置")
        clickText(compose, "PIN 码")
        clickText(compose, "设置 PIN 码")
        // Setting, changing and removing the PIN each go through the password gate first.
        passGate()
        enterPin("246813")
        assertTrue(AppState.pinConfigured)
        clickText(compose, "修改 PIN 码")
        passGate()
        enterPin("135792")
        clickText(compose, "移除 PIN 码")
        clickText(compose, "移除")
        // The removal itself happens after the background password check, so done waits for
        // pinConfigured to become false.
        passGate { !AppState.pinConfigured }

        // 生物识别：过了账户密码关卡才弹系统验证框，验证通过后开启；关闭也过账户密码。
        clickText(compose, "指纹解锁")
        passGate()
        // Passing the gate alone does not enable biometrics; the system prompt must succeed as
        // well.
        assertFalse(SettingsStore.current.biometricEnabled)
        answerPrompt(compose, ok = true)
        waitFor(compose) { SettingsStore.current.biometricEnabled }
        clickText(compose, "指纹解锁")
        passGate { !SettingsStore.current.biometricEnabled }

        // 自动锁定：关掉「离开即锁」，改成 5 分钟；切到后台 5 分钟后 MainActivity 锁上。
        clickText(compose, "离开应用立即锁定")
        clickText(compose, "1 分钟")
        clickText(compose, "5 分钟")
        assertEquals(300, SettingsStore.current.lockTimeoutSec)
        // Moving the activity to CREATED sends it to the background, which is where the lock
        // timeout starts counting.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Advances the paused main looper: at 290 s, below the 300 s timeout, the vault is still
        // unlocked; 11 s more makes 301 s and the lock has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290))
        assertEquals(AppStatus.UNLOCKED, AppState.status)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(AppStatus.LOCKED, AppState.status)
    }

    /** 过账户密码关卡。校验在后台线程跑完后接着做被挡住的动作（[done] 等它做完）：等的时候界面时钟只由测试线程推进。 */
    private fun passGate(master: String = MASTER, done: () -> Boolean = { true }) {
        field(compose, "账户密码").performTextInput(master)
        // The gate counts as passed once its explanatory text is gone; done() then waits for the
        // guarded action, which runs only after the background check.
        awaitBackground({ clickText(compose, "确认") }) { !has("PIN 码和生物识别都能绕过账户密码，改动前先确认是你本人。") && done() }
    }

    /**
     * Exact-text match: a node whose text merely contains the given string does not count.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** 后台做完（不再忙、[done] 成立）为止，最多 60 秒。 */
    private fun awaitBackground(start: () -> Unit, done: () -> Boolean) =
        awaitBackground(compose, 60, start) { !AppState.busy && done() }

    /** 输两遍 PIN；第二遍「完成」后 PIN 在后台加密保存，弹窗随之关闭。 */
    private fun enterPin(pin: String) {
        pin.forEach { clickText(compose, it.toString()) }
        clickText(compose, "完成")
        pin.forEach { clickText(compose, it.toString()) }
        // After the first Done the keypad stays open for confirmation; the second Done hands the
        // PIN to the background save, and the wait ends when the 设置 PIN dialog is gone.
        awaitBackground({ clickText(compose, "完成") }) { !has("设置 PIN") }
    }

    @Test
    fun appearanceThemeModePureBlackColourBackdropAndHaptic() {
        openMine()
        clickText(compose, "外观设置")
        clickText(compose, "跟随系统")
        clickText(compose, "深色模式")
        // Dark mode is value 2 in both the live theme object and the saved settings.
        assertEquals(2, AppC.mode)
        assertEquals(2, SettingsStore.current.themeMode)
        clickText(compose, "纯黑模式")
        assertTrue(AppC.pureBlack && SettingsStore.current.pureBlack)
        // The starting blur value is read first so the toggle is checked as a flip, whatever the
        // default.
        val blur = SettingsStore.current.blurOn
        clickText(compose, "高斯模糊")
        assertEquals(!blur, SettingsStore.current.blurOn)
        clickText(compose, "自定义主题色")
        clickText(compose, "主题色")
        // Six hex digits with no alpha part become the opaque colour 0xFFE74C3C, as the next
        // assertion expects.
        field(compose, "或输入 #RRGGBB").performTextReplacement("#E74C3C")
        clickText(compose, "确定")
        assertEquals(Color(0xFFE74C3C), AppC.themeColor)
        assertEquals("#E74C3C", SettingsStore.current.themeColor)
        back()

        // 震动反馈页：开关写进设置（HapticPref）。
        clickText(compose, "震动反馈")
        // Compares against the starting state so the flip check holds whether haptics began on or
        // off; value 1 is treated as on.
        val on = SettingsStore.current.hapticMode == 1
        clickText(compose, "启用触感反馈")
        assertEquals(!on, SettingsStore.current.hapticMode == 1)
    }

    @Test
    fun trashRestoreOneAndPurgeOne() {
        unlocked()
        val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
        val a = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "u1") }
        val b = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "私人", username = "u2") }
        // Both entries are soft-deleted, so the trash lists them under their category, which has
        // to be opened first.
        AppState.softDelete(a.id); AppState.softDelete(b.id)
        flushSaves()
        compose.waitForIdle()
        clickText(compose, "我的")
        clickText(compose, "设置")
        clickText(compose, "回收站")
        clickText(compose, "邮箱")
        // Index 0 must be entry a for the restore assertion; after a is restored, b is the only
        // entry left for the purge.
        compose.onAllNodes(hasContentDescription("恢复"))[0].performClick()
        clickText(compose, "恢复")
        assertFalse(AppState.vault.items.first { it.id == a.id }.deleted)
        compose.onAllNodes(hasContentDescription("彻底删除"))[0].performClick()
        clickText(compose, "彻底删除")
        // A purge removes the item from the vault altogether, whereas softDelete only marks it
        // deleted.
        assertTrue(AppState.vault.items.none { it.id == b.id })
    }

    @Test
    fun aboutShowsVersionAndPlatformAndOpensProjectUrl() {
        openMine()
        clickText(compose, "关于")
        compose.onNodeWithText("v1.0.0").assertExists()
        compose.onNodeWithText("Android").assertExists()
        clickText(compose, "GitHub")
        // Reads the intent launched by the link click without leaving the test.
        val sent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://code.example/sample-dev/PasswordManager", sent.dataString)
    }

    /** 账户密码关卡：错的密码只报错、不放行；对的密码才执行被挡住的操作。 */
    @Test
    fun masterGateRunsTheGuardedActionOnlyAfterTheRightPassword() {
        openMine()
        clickText(compose, "安全设置")
        clickText(compose, "PIN 码")
        clickText(compose, "设置 PIN 码")
        field(compose, "账户密码").performTextInput("Wrong#Pass99")
        awaitBackground({ clickText(compose, "确认") }) { has("账户密码不正确") }
        // A wrong password must not open the PIN setup dialog.
        assertFalse(has("设置 PIN"))
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(MASTER)
        awaitBackground({ clickText(compose, "确认") }) { has("设置 PIN") }
    }

    /** 改过的 PIN 取代旧的：锁上后旧 PIN 打不开，新 PIN 能开。 */
    @Test
    fun changedPinReplacesTheOldOne() {
        unlocked()
        // The first PIN is set directly through the async API, which await turns into a blocking
        // call, so the UI flow covers only the change.
        assertTrue(await { cb: (PinResult) -> Unit -> AppState.setPinAsync("246813", cb) }.ok)
        clickText(compose, "我的")
        clickText(compose, "安全设置")
        clickText(compose, "PIN 码")
        clickText(compose, "修改 PIN 码")
        passGate()
        enterPin("135792")
        // Locks through state and tries both PINs directly; the old one must now fail.
        AppState.lock()
        assertFalse(AppState.unlockWithPin("246813").ok)
        assertTrue(AppState.unlockWithPin("135792").ok)
    }

    /** 主题色输入：解析不了的回落到默认主题色。 */
    @Test
    fun unparsableThemeColourFallsBackToDefault() {
        openMine()
        clickText(compose, "外观设置")
        clickText(compose, "自定义主题色")
        clickText(compose, "主题色")
        // #12XY has only four characters after the hash and contains non-hex letters, so parsing
        // fails and the theme colour falls back to DEFAULT_THEME.
        field(compose, "或输入 #RRGGBB").performTextReplacement("#12XY")
        clickText(compose, "确定")
        assertEquals(DEFAULT_THEME, AppC.themeColor)
    }

}
