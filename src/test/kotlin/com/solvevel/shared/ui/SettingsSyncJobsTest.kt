package com.solvevel.shared.ui

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.solvevel.android.FakeAndroidKeyStore
import com.solvevel.android.MainActivity
import com.solvevel.android.clickText
import com.solvevel.android.field
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.MASTER
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.createLocalAccount
import com.solvevel.shared.state.flushSaves
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.initSecureStore
import com.solvevel.shared.storage.initStorage
import com.solvevel.shared.storage.secureRemove
import com.solvevel.shared.sync.AccountMigrate
import com.solvevel.shared.sync.DavServer
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
    private lateinit var dav: DavServer

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            FakeAndroidKeyStore.install()
            initStorage(ctx)
            initSecureStore(ctx)
            DataDir.accountCode = null
            Nav.openTab(0)
            AccountMigrate.abort()
            listOf("vault_key", "user_pepper", "pin_salt", "pin_wrapped", "pin_len", "pending_recovery", "webdav_pass")
                .forEach(::secureRemove)
            dav = DavServer()
        }

        override fun after() = dav.close()
    }).around(compose)

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** 等后台线程做完（[done] 成立）；等的时候界面时钟只由测试线程推进，后台刷新的界面状态在这里落到界面上。 */
    private fun awaitBackground(start: () -> Unit, done: () -> Boolean) {
        compose.mainClock.autoAdvance = false
        start()
        val end = System.currentTimeMillis() + 90_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting after 90 s" }
            compose.mainClock.advanceTimeBy(16); Thread.sleep(5)
        }
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    private fun unlocked() {
        createLocalAccount()
        repeat(2) { if (has("先不用")) clickText(compose, "先不用") }
    }

    private fun back() = compose.onNodeWithContentDescription("返回").performClick().also { compose.waitForIdle() }

    /** 迁移页：填表，点「迁至 WebDAV 网盘」。 */
    private fun migrateForm() {
        clickText(compose, "将账户迁至 WebDAV 网盘")
        field(compose, "账户密码").performTextInput(MASTER)
        field(compose, "服务器地址").performTextReplacement(dav.url)
        field(compose, "账号").performTextReplacement(dav.user)
        field(compose, "网盘密码").performTextInput(dav.pass)
        if (!SettingsStore.current.allowInsecureWebdav) clickText(compose, "允许明文连接")
    }

    /** 迁回本地：账户密码，点「迁至本地」。 */
    private fun migrateToLocal() {
        clickText(compose, "将账户迁至本地")
        field(compose, "账户密码").performTextInput(MASTER)
        awaitBackground({ clickText(compose, "迁至本地") }) { isLocalAccount() && !has("迁至本地") && !has("正在迁移") }
        back()
    }

    /** 本地账户迁上网盘（号位空），退回本地；再上云时号位上已有账户、说不是自己的：换一个账户代码后上云。 */
    @Test
    fun job21_migrateToWebDavBackToLocalAndUpAgainUnderANewCode() {
        val code = upThenBackToLocal()
        migrateForm()
        awaitBackground({ clickText(compose, "迁至 WebDAV 网盘") }) { has("是·我的") }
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
        AppState.updateItem(work.id) { it.copy(username = "ming-local") }
        migrateForm()
        awaitBackground({ clickText(compose, "迁至 WebDAV 网盘") }) { has("是·我的") }
        clickText(compose, "是·我的")
        field(compose, "输入那个云端账户的账户密码。开得开就说明是你自己的。").performTextInput(MASTER)
        awaitBackground({ clickText(compose, "验证") }) { has("改用云端的库密钥") || has("处冲突") }
        if (has("改用云端的库密钥")) clickText(compose, "继续")
        clickText(compose, "逐条确认")
        clickText(compose, "云端")
        awaitBackground({ clickText(compose, "按所选上传") }) { has("已迁到 WebDAV 网盘") }
        assertEquals("ming", AppState.vault.items.first { it.id == work.id }.username)
    }

    private lateinit var work: VaultItem

    /** 本地账户（邮箱 / 工作）迁上网盘（号位空，直接上传），再退回本地；停在账户页。返回账户代码。 */
    private fun upThenBackToLocal(): String {
        unlocked()
        // 之后的一次启动：账户有了自己的目录。
        AppState.boot()
        assertTrue(AppState.unlockWithMaster(MASTER).ok)
        val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
        work = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "ming") }
        flushSaves()
        clickText(compose, "我的")
        clickText(compose, "账户管理")
        migrateForm()
        awaitBackground({ clickText(compose, "迁至 WebDAV 网盘") }) { has("已迁到 WebDAV 网盘") }
        assertFalse(isLocalAccount())
        val code = SettingsStore.current.accountCode
        assertTrue(java.io.File(dav.accountDir(code), "user.pmu").isFile)
        back()
        migrateToLocal()
        assertTrue(isLocalAccount())
        return code
    }
}
