/*
 * Drives the app's main shell under Robolectric with a Compose rule: each UI test starts from an
 * unlocked local account, acts through the semantics tree the way a user taps and types, then
 * checks both the screen and the items held in AppState.vault. The rule chain runs freshDevice
 * outermost, starts MainActivity inside it, and dumps the semantics tree when a test fails. The
 * helpers wait for idle around every action so each step sees a settled UI. Nav's tab, detailId
 * and historyId are read after navigation to confirm which page opened. The rollover test calls
 * the TOTP functions directly with fixed times and touches no UI.
 */
package com.solvevel.shared.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solvevel.android.MainActivity
import com.solvevel.android.freshDevice
import com.solvevel.android.unlockedLocalAccount
import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.crypto.totpCode
import com.solvevel.shared.crypto.totpRemainingMs
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** 第 9–13 项：主壳的两张列表、平台详情、编辑页、生成器、令牌、搜索与锁定；从一个已解锁的本地账户起，照用户的点法走。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ShellJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Keystore 是设备的：启动前装上测试用的假 Keystore，并清掉上个测试留在安全存储根作用域的键。 */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshDevice()).around(compose).around(object : TestWatcher() {
        // Runs only when a test fails; prints the whole unmerged tree down to depth 100 so the log
        // shows what the screen held at that moment.
        override fun failed(e: Throwable, d: Description) {
            println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(100))
        }
    })

    /** 点第 [index] 个带这段文字的可点控件（输入框除外）。 */
    private fun click(text: String, index: Int = 0) = tap(hasText(text) and hasClickAction() and !hasSetTextAction(), index)

    /** 点第 [index] 个带这段描述的可点控件（图标按钮）。 */
    private fun clickIcon(desc: String, index: Int = 0) = tap(hasContentDescription(desc) and hasClickAction(), index)

    /**
     * Waiting before lets pending recomposition finish so the matcher sees current nodes; waiting
     * after lets the next assertion see the click's effect. index picks among several matches in
     * the merged tree and throws when there are too few.
     */
    private fun tap(m: SemanticsMatcher, index: Int) {
        compose.waitForIdle()
        compose.onAllNodes(m)[index].performClick()
        compose.waitForIdle()
    }

    /**
     * Uses the unmerged tree and substring matching so text inside a merged card or row is still
     * found; gives false instead of throwing when nothing matches.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

    /** 输入框：占位文字或上方标注之后的第一个可输入节点（按界面顺序）。 */
    private fun field(key: String): SemanticsNodeInteraction {
        compose.waitForIdle()
        // Pre-order walk (parent before its children), so "first after the label" follows screen
        // order.
        val order = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { order += n; n.children.forEach(::walk) }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        val settable = { n: SemanticsNode -> n.config.contains(SemanticsActions.SetText) }
        // The label or placeholder must match one text entry exactly, not as a substring.
        val i = order.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == key } }
        check(i >= 0) { "no '$key'" }
        // A placeholder sits inside its own text field, so the label node or one of its ancestors
        // carries SetText; a label drawn above a field does not, so the search falls through to
        // the first settable node at or after the label in walk order.
        val target = generateSequence(order[i]) { it.parent }.firstOrNull(settable) ?: order.drop(i).first(settable)
        // Matches by node id, so later input still reaches the same node after its text has
        // changed.
        return compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }, useUnmergedTree = true)
    }

    private fun clip(): String {
        val cm = compose.activity.getSystemService(ClipboardManager::class.java)
        // Reads the first item of the primary clip; the !! throws when nothing has been copied
        // yet.
        return cm!!.primaryClip!!.getItemAt(0).text.toString()
    }

    private fun item(id: String): VaultItem = AppState.vault.items.first { it.id == id }
    /**
     * Sorted by sortKey, the order that drag reordering changes, so order assertions compare
     * against this list.
     */
    private fun childrenOf(id: String) = AppState.vault.live().filter { it.parentId == id }.sortedBy { it.sortKey }

    /** 让动态码行按当前时间刷新一次，返回界面上显示的码（三位一组）；撞上换码边界就再刷一次。 */
    private fun liveCode(cfg: TotpConfig): String {
        // Each pass advances the main clock one second so the code row redraws. The expected code
        // is then computed for nowMillis() and grouped by threes, so "123456" becomes "123 456". A
        // retry covers a period boundary falling between the redraw and the check.
        repeat(3) {
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitForIdle()
            val code = totpCode(cfg, nowMillis())!!.chunked(3).joinToString(" ")
            if (shows(code)) return code
        }
        error("live code of $cfg not shown")
    }

    /** 带这段文字的可点控件有几个。 */
    private fun clickable(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().size

    @Test
    fun addPlatformAndAccountsWithGeneratorThenEditShowsStrength() {
        unlockedLocalAccount(compose)
        clickIcon("新建平台")
        // 标题空着保存：编辑页拦下并提示。
        click("保存")
        assertTrue(shows("请填写标题"))
        field("如 邮箱 / GitHub").performTextInput("GitHub")
        field("https://…").performTextInput("github.com")
        click("保存")
        val platform = AppState.vault.live().single { it.title == "GitHub" }
        assertEquals("github.com", platform.url)
        // Saving a new platform opens its detail page.
        assertEquals(platform.id, Nav.detailId)

        clickIcon("添加账号")
        field("如大号、小号等").performTextInput("大号")
        field("邮箱或用户名").performTextInput("alice")
        field("密码").performTextInput("alice-pass-1")
        click("保存")

        clickIcon("添加账号")
        field("邮箱或用户名").performTextInput("bob")
        click("🎲 生成密码")
        // The generator's "use" fills the password field; the length check below shows it produced
        // 16 characters.
        click("使用")
        click("保存")

        // Destructuring depends on childrenOf's sortKey order matching creation order: alice
        // first, then bob.
        val (alice, bob) = childrenOf(platform.id)
        assertEquals("alice-pass-1", alice.password)
        assertEquals("bob", bob.username)
        assertEquals(16, bob.password.length)

        // 改大号的密码：强度条跟着显示，保存后旧密码进历史。
        clickIcon("编辑")
        assertTrue(shows("编辑账号"))
        // Replaces the whole password, unlike performTextInput, which appends.
        field("密码").performTextReplacement("Tr0ub4dor&3-horse")
        assertTrue(shows("强度："))
        click("保存")
        assertEquals("Tr0ub4dor&3-horse", item(alice.id).password)
        assertEquals(listOf("alice-pass-1"), item(alice.id).pwHistory.map { it.pw })
    }

    @Test
    fun detailCopiesReordersDeletesToTrashAndShowsHistory() {
        unlockedLocalAccount(compose)
        val p = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "GitHub") }
        val alice = AppState.addItem(p.id, ItemKind.ENTRY) { it.copy(title = "大号", username = "alice", password = "pw-a") }
        val bob = AppState.addItem(p.id, ItemKind.ENTRY) { it.copy(title = "小号", username = "bob", password = "pw-b") }
        click("GitHub")

        // Tapping the username or the password on the card copies it to the clipboard.
        click("alice")
        assertEquals("alice", clip())
        click("密码")
        assertEquals("pw-a", clip())

        // 长按小号的卡片往上拖到大号前面。
        compose.onAllNodes(hasText("小号"))[0].performTouchInput {
            // Holds for 1000 ms to start the long-press drag, then 12 moves of -40 px lift the
            // card 480 px upward.
            down(center)
            advanceEventTime(1000)
            repeat(12) { moveBy(Offset(0f, -40f), delayMillis = 16) }
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf(bob.id, alice.id), childrenOf(p.id).map { it.id })

        // 再把小号拖回大号后面，松手后卡片还在回弹时就长按大号：上一次的挪动照样记下。
        compose.onAllNodes(hasText("小号"))[0].performTouchInput {
            down(center)
            advanceEventTime(1000)
            // 15 moves of 60 px carry the card 900 px down past alice. The second press lands on
            // the same spot at once, while the card is still settling.
            repeat(15) { moveBy(Offset(0f, 60f), delayMillis = 16) }
            up()
            down(center)
            advanceEventTime(600)
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf(alice.id, bob.id), childrenOf(p.id).map { it.id })

        // 删除大号（现在排第一）：确认后进回收站。
        clickIcon("删除", 0)
        click("删除")
        assertTrue(item(alice.id).deleted)
        assertTrue(compose.onAllNodes(hasText("大号")).fetchSemanticsNodes().isEmpty())

        // 改了小号的密码后，卡片上多出历史密码入口。
        clickIcon("编辑")
        field("密码").performTextReplacement("pw-b-2")
        click("保存")
        click("历史密码")
        assertEquals(bob.id, Nav.historyId)
        assertTrue(shows("当前密码 · "))
        assertTrue(shows("用过 · "))
    }

    @Test
    fun tokensByHandFromLinkAndFromQrImageShowLiveCodes() {
        unlockedLocalAccount(compose)
        // Switches to the token tab; platforms created there are token hosts.
        click("动态令牌")
        clickIcon("新建令牌平台")
        field("如 邮箱 / GitHub").performTextInput("Google")
        click("保存")
        val host = AppState.vault.live().single { it.title == "Google" }
        assertTrue(host.tokenHost)

        // 手动输入 Base32 密钥。
        clickIcon("添加令牌")
        click("手动输入或粘贴链接")
        field("名称").performTextInput("主号")
        field("账号").performTextInput("a@x.com")
        field("密钥").performTextInput("JBSWY3DPEHPK3PXP")
        click("保存")
        val manual = childrenOf(host.id).single()
        assertEquals("a@x.com", manual.username)
        // Only checks that the code shown matches the secret; the returned code is not needed.
        liveCode(manual.totp!!)

        // 粘贴 otpauth 链接：名称与账号按链接填好，两秒一换的码随时间变化。
        clickIcon("添加令牌")
        click("手动输入或粘贴链接")
        // period=2 makes the code change every two seconds; issuer and account in the link fill
        // the name and username.
        field("密钥").performTextInput("otpauth://totp/Google:b@x.com?secret=GEZDGNBVGY3TQOJQ&issuer=Google&period=2")
        click("保存")
        val linked = childrenOf(host.id).single { it.username == "b@x.com" }
        assertEquals("Google", linked.title)
        assertEquals(2, linked.totp!!.period)
        val first = liveCode(linked.totp!!)
        // Waits past one 2-second period, so the next liveCode call falls in a later period and
        // must differ from the first.
        Thread.sleep(2_100)
        assertNotEquals(first, liveCode(linked.totp!!))

        // 从图片识别二维码：选图后编辑框按链接预填，直接保存。
        clickIcon("添加令牌")
        click("从图片识别二维码")
        val uri = Uri.parse("content://test.media/images/qr")
        // Registers the PNG bytes under this content URI so the app's decoder can read it through
        // the shadow content resolver.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri,
            qrPng("otpauth://totp/Acme:c@x.com?secret=MFRGGZDFMZTWQ2LK&issuer=Acme").inputStream())
        val shadow = shadowOf(compose.activity as Activity)
        // Takes the image-pick request the app started and answers it with RESULT_OK and the URI,
        // standing in for the system picker.
        val request = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        // Decoding finishes asynchronously, so the test waits up to 10 seconds for the prefilled
        // account to appear.
        compose.waitUntil(10_000) { shows("c@x.com") }
        click("保存")
        val scanned = childrenOf(host.id).single { it.username == "c@x.com" }
        assertEquals("Acme", scanned.title)
        // The secret from the link is stored exactly as given.
        assertEquals("MFRGGZDFMZTWQ2LK", scanned.totp!!.secret)

        // 令牌页列出三枚令牌的实时码。
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(1, Nav.tab)
        liveCode(manual.totp!!)
        liveCode(scanned.totp!!)
    }

    private fun qrPng(text: String): ByteArray {
        // Encodes a 400×400 bit matrix; a true cell is a dark module and becomes a black pixel.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        // PNG is lossless, so the quality argument of 100 has no effect.
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun searchFindsPlatformAndTokenAndOpensTheHit() {
        unlockedLocalAccount(compose)
        val github = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "GitHub", url = "github.com") }
        AppState.addItem(github.id, ItemKind.ENTRY) { it.copy(title = "大号", username = "alice") }
        val google = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "Google", tokenHost = true) }
        AppState.addItem(google.id, ItemKind.ENTRY) { it.copy(title = "主号", totp = TotpConfig("JBSWY3DPEHPK3PXP")) }

        click("搜索密码库")
        // The search box is the only node with a set-text action at this point.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("alice")
        click("alice")
        // A hit on a child account opens its parent platform on the password tab (tab 0).
        assertEquals(github.id, Nav.detailId)
        assertEquals(0, Nav.tab)
        assertTrue(shows("大号"))

        compose.activity.onBackPressedDispatcher.onBackPressed()
        click("动态令牌")
        click("搜索动态令牌")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("主号")
        click("主号")
        assertEquals(google.id, Nav.detailId)
        // A token hit opens on tab 1 instead.
        assertEquals(1, Nav.tab)
        assertTrue(shows("主号"))
    }

    /** 搜索规则：标题、账号、网址都算，不分大小写；子条目命中挂在所属平台下；密码域与令牌域互不相见。 */
    @Test
    fun searchMatchesTitleUsernameAndUrlWithinItsOwnDomain() {
        unlockedLocalAccount(compose)
        val github = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "GitHub", url = "https://github.com") }
        AppState.addItem(github.id, ItemKind.ENTRY) { it.copy(title = "大号", username = "Alice@Mail") }
        AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "Google", tokenHost = true) }

        click("搜索密码库")
        val box = compose.onAllNodes(hasSetTextAction())[0]
        // 列表里的平台行之外，多出的一个可点项就是搜索结果。
        box.performTextInput("GITHUB.COM")
        assertEquals(2, clickable("GitHub"))
        box.performTextReplacement("alice@")
        assertEquals(1, clickable("Alice@Mail"))
        // The result row for a child shows both its username and its platform's title.
        compose.onNode(hasText("Alice@Mail") and hasText("GitHub") and hasClickAction()).assertExists()
        box.performTextReplacement("google")
        // Google is a token host, so the password search finds nothing for it.
        assertTrue(shows("没有找到与 google 相关的结果"))
        box.performTextReplacement("   ")
        // A query of only spaces shows no "nothing found" message.
        assertTrue(!shows("没有找到"))
    }

    /** 历史密码只留最近 5 条，页面列出当前密码加 5 条旧的。 */
    @Test
    fun passwordHistoryKeepsTheLastFive() {
        unlockedLocalAccount(compose)
        val p = AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "GitHub") }
        val a = AppState.addItem(p.id, ItemKind.ENTRY) { it.copy(username = "alice", password = "pw0") }
        // Seven changes push pw0 through pw6 into history, newest first. Only five are kept, pw6
        // to pw2, so pw0 and pw1 are dropped and pw7 is current.
        for (i in 1..7) AppState.updateItem(a.id) { it.copy(password = "pw$i") }
        assertEquals(listOf("pw6", "pw5", "pw4", "pw3", "pw2"), item(a.id).pwHistory.map { it.pw })
        click("GitHub")
        click("历史密码")
        click("显示密码")
        assertTrue(shows("pw7"))
        // Five "used" rows for the old passwords, plus the current one shown above.
        assertEquals(5, compose.onAllNodes(hasText("用过 · ", substring = true)).fetchSemanticsNodes().size)
        assertTrue(!shows("pw1"))
        assertTrue(shows("只保留最近 5 条。"))
    }

    /** 固定时钟下的周期翻转：同一周期内码不变、倒计时递减，到边界换码并重新满周期。 */
    @Test
    fun totpCodeRollsOverAtThePeriodBoundary() {
        val cfg = TotpConfig("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", digits = 8)
        // The remaining-time checks show a 30-second period. Both 59_000 and 30_000 floor to
        // period 1, so they share one code.
        assertEquals("94287082", totpCode(cfg, 59_000))
        assertEquals("94287082", totpCode(cfg, 30_000))
        // Period 1 ends at 60_000, so 1_000 ms remain at 59_000, and a full 30_000 remain at
        // 60_000, the start of period 2.
        assertEquals(1_000, totpRemainingMs(cfg, 59_000))
        assertEquals(30_000, totpRemainingMs(cfg, 60_000))
        // 59_999 and 60_000 straddle the boundary, while 60_000 and 89_999 are both in period 2.
        assertNotEquals(totpCode(cfg, 59_999), totpCode(cfg, 60_000))
        assertEquals(totpCode(cfg, 60_000), totpCode(cfg, 89_999))
    }

    @Test
    fun tappingTheOpenTabGlidesALongListBackToTheTop() {
        unlockedLocalAccount(compose)
        val now = nowMillis()
        // Increasing sortKeys keep the 400 platforms in index order, and zero-padded titles make
        // "平台 001" unique among them.
        AppState.replaceItems(List(400) { VaultItem(id = "p$it", title = "平台 %03d".format(it), sortKey = now + it, updatedAt = now) })
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(400)
        assertTrue(!shows("平台 001"))
        // 再点「密码库」：加速一段，跳到离顶部约一个减速段处，再减速滑回；减速过了大半，顶上的条目已在屏上。
        compose.mainClock.autoAdvance = false
        click("密码库")
        compose.mainClock.advanceTimeBy(1_100)
        assertTrue(shows("平台 001"))
        // Restores automatic advancing for the rule's teardown.
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun lockButtonLocksTheVault() {
        unlockedLocalAccount(compose)
        AppState.addItem(null, ItemKind.ENTRY) { it.copy(title = "GitHub") }
        clickIcon("锁定")
        assertEquals(AppStatus.LOCKED, AppState.status)
        // Locking clears the decrypted items from memory as well as switching status.
        assertTrue(AppState.vault.items.isEmpty())
        assertTrue(!shows("GitHub"))
    }
}
