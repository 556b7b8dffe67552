/*
 * Drives MainActivity under Robolectric from a one-line step script, and supplies the helpers the
 * other activity tests share. Each test class chains freshDevice() outside the compose rule, so
 * the in-memory Keystore and the process-wide account, navigation and secure-store state are reset
 * before the activity starts. drive() splits the script into steps and dispatches them to shot,
 * clickText, field, the wait helpers and answerPrompt. The waits advance both the Compose clock
 * and the main Looper, so delayed UI work and results from background threads reach the screen.
 * shot() fails the test when a capture looks blank.
 */
package com.solvevel.android

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.createLocalAccount
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.initSecureStore
import com.solvevel.shared.storage.initStorage
import com.solvevel.shared.sync.DavServer
import com.solvevel.shared.ui.Nav
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File
import java.time.Duration

/**
 * 在 Robolectric 里从启动起跑 [MainActivity]，按一行脚本操作并截图（PNG）。
 *
 *     mvn -B test -Dtest=AppStart -Ddrive='shot:welcome;click:创建新账户;shot:dav' -Dshots=target/screenshots
 *
 * 步骤用 `;` 分隔：
 * - `shot:名字`      截下当前所有窗口，写到 `-Dshots` 目录（默认 target/screenshots）的 名字.png
 * - `click:文字`     点带这段文字（或这个无障碍说明，如图标按钮「锁定」）的控件，有多个时点第一个可点的
 * - `type:键=文字`   往输入框里打字；键是输入框的测试标签、占位文字，或输入框上方的标注文字
 * - `wait:毫秒`      等这么久（后台的加解密是真实耗时）；`wait:文字` 等到这段文字出现（最多 60 秒）
 * - `prompt:ok`      系统的生物识别框弹出后答以验证通过；`prompt:cancel` 取消它
 *
 * 设备的 Android Keystore 由这里换成内存里的 [FakeAndroidKeyStore]，在 Activity 启动前装好。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer rule first. Without this order, the activity would boot against the
     * previous test's secure store, account and navigation state.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshDevice()).around(compose)

    @Test
    fun start() {
        // When -Ddrive is missing or blank, the default script waits for the welcome button text
        // and then captures one screenshot named start.
        val script = System.getProperty("drive")?.takeIf { it.isNotBlank() } ?: "wait:创建新账户;shot:start"
        // A blank -Dshots value falls back to the default directory just as a missing one does.
        val dir = File(System.getProperty("shots")?.takeIf { it.isNotBlank() } ?: "target/screenshots")
        // 本机回环上的 WebDAV 服务器：脚本里的 {dav} 换成它的地址（账号 dav-user，密码 dav-pass-1）。
        DavServer().use { dav -> drive(compose, script.replace("{dav}", dav.url), dir) }
    }
}

/**
 * Activity 启动前：装上设备 Keystore 的替身；安全存储按进程只开一次（同真机），
 * 这里丢掉上一个测试开着的那个，让它在本测试的应用里重新打开。
 */
fun freshDevice() = object : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStore.install()
        // The prefs field is private and static, so it is reached by reflection and cleared with a
        // null receiver.
        Class.forName("com.solvevel.shared.storage.SecureStore_androidKt").getDeclaredField("prefs")
            .apply { isAccessible = true }.set(null, null)
        // 进程级的状态也回到新进程时的样子：没有当前账户，第一个 Tab，没有打开的页。
        DataDir.accountCode = null
        Nav.close()
        Nav.tab = 0
    }
}

/** 从 [com.solvevel.shared.sync.Devices] 扮的另一台手机回到本机（本机的数据目录与安全存储），像启动时那样 boot。 */
fun backToThisPhone() {
    // Uses the application context, the same one the activity's storage runs on.
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // Repeats the reflective prefs reset from freshDevice, so the secure store can be reopened for
    // this phone.
    Class.forName("com.solvevel.shared.storage.SecureStore_androidKt").getDeclaredField("prefs")
        .apply { isAccessible = true }.set(null, null)
    // Storage and the secure store are initialised again before the account is cleared and boot()
    // runs, so boot sees this phone's directories.
    initStorage(ctx)
    initSecureStore(ctx)
    DataDir.accountCode = null
    AppState.boot()
}

/**
 * A shorthand for the rule type that createAndroidComposeRule<MainActivity>() returns.
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** 新建本地账户（已解锁），跳过建档后的 PIN / 生物识别提示，停在主界面。返回账户密钥。 */
fun unlockedLocalAccount(compose: AppRule): String {
    // Creates the account directly through state code rather than the wizard; the returned string
    // is the account key.
    val recovery = createLocalAccount()
    // Zero, one or two "先不用" prompts may follow account creation. Each of the two passes dismisses
    // one only if it is present, so every case ends on the main screen.
    repeat(2) { if (compose.onAllNodes(hasText("先不用")).fetchSemanticsNodes().isNotEmpty()) clickText(compose, "先不用") }
    return recovery
}

/** 等后台线程做完（[done] 成立，最多 [seconds] 秒）；等的时候界面时钟只由测试线程推进，后台刷新的界面状态在这里落到界面上。 */
fun awaitBackground(compose: AppRule, seconds: Int, start: () -> Unit, done: () -> Boolean) {
    // With autoAdvance off, the Compose clock moves only through the advanceTimeBy calls below, in
    // 16 ms frame-sized steps.
    compose.mainClock.autoAdvance = false
    start()
    // The deadline is wall-clock time. For example, seconds = 5 gives a limit 5000 ms from now.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "still waiting after $seconds s" }
        // The 5 ms sleep gives real time to the background thread that done() is watching.
        compose.mainClock.advanceTimeBy(16); Thread.sleep(5)
    }
    // autoAdvance is restored before the final waitForIdle, so later helpers see the default clock
    // behaviour.
    compose.mainClock.autoAdvance = true
    compose.waitForIdle()
}

/** 按脚本一步步操作（见 [AppStart]）。 */
fun drive(compose: AppRule, script: String, dir: File) {
    // Steps are split on ';', trimmed and stripped of empties. For example, "shot:a; ;click:b;"
    // yields exactly two steps.
    for (step in script.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
        // Only the first ':' splits the step, so "wait:12:30" gives the verb wait and the argument
        // "12:30". A step with no colon gets an empty argument.
        val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // A wait argument that parses as a Long is a delay in ms. Anything else makes
        // toLongOrNull() return null, so "wait:1500" sleeps 1.5 s while "wait:保存" waits for that
        // text.
        when (verb) {
            "shot" -> shot(compose, arg, dir)
            "click" -> clickText(compose, arg)
            "type" -> arg.split('=', limit = 2).let { (key, text) -> field(compose, key).performTextInput(text) }
            "wait" -> arg.toLongOrNull()?.let { waitMs(compose, it) } ?: waitText(compose, arg)
            "prompt" -> answerPrompt(compose, arg == "ok")
            else -> error("unknown step '$step'")
        }
    }
}

/** 系统的生物识别框（Robolectric 扮演）：等它弹出，答以验证通过，或取消。 */
fun answerPrompt(compose: AppRule, ok: Boolean) {
    // The shadow prompt appears only after the app asks for it, so this polls for up to 60 s.
    waitFor(compose) { ShadowBiometricPrompt.getCurrentPrompt() != null }
    if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() else ShadowBiometricPrompt.cancelCurrentSession()
    // Lets the UI react to the success or cancel callback before the next step runs.
    compose.waitForIdle()
}

/**
 * The UI is flushed first so the capture shows settled frames. The PNG is then read back and every
 * 7th pixel on both axes is sampled. For an 822×1782 capture (411×891 dp at xhdpi), that is
 * 118×255 samples, and 10 or fewer distinct colours count as blank.
 */
fun shot(compose: AppRule, name: String, dir: File) {
    compose.waitForIdle()
    val file = Screenshots.write(name, dir)
    val bmp = BitmapFactory.decodeFile(file.path)
    val colors = HashSet<Int>()
    for (x in 0 until bmp.width step 7) for (y in 0 until bmp.height step 7) colors.add(bmp.getPixel(x, y))
    assertTrue("screenshot looks blank: ${colors.size} colours", colors.size > 10)
}

/** 点文字（图标按钮按它的无障碍说明）：带这段文字的可点控件优先，有多个时点第一个。 */
fun clickText(compose: AppRule, text: String) {
    compose.waitForIdle()
    // Matchers are tried in order: text with a click action, then content description with a click
    // action, then any node showing the text in the unmerged tree. If nothing matches, indexing
    // [0] fails the test.
    val node = listOf(hasText(text) and hasClickAction(), hasContentDescription(text) and hasClickAction())
        .firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        ?.let { compose.onAllNodes(it)[0] } ?: compose.onAllNodes(hasText(text), useUnmergedTree = true)[0]
    node.performClick()
    compose.waitForIdle()
}

/** 真实时间等待：后台线程（密钥派生、文件读写）照常跑，界面照常刷新。 */
fun waitMs(compose: AppRule, ms: Long) {
    // The deadline is checked inside waitFor, so the clock and Looper keep moving during the wait.
    // ms = 0 returns after a single waitForIdle.
    val end = System.currentTimeMillis() + ms
    waitFor(compose) { System.currentTimeMillis() >= end }
}

/** 等到这段文字出现在任一窗口里。 */
fun waitText(compose: AppRule, text: String) = waitFor(compose) {
    // substring = true lets "还可试" match "PIN 不正确，还可试 4 次". The unmerged tree also exposes text
    // that is merged into a parent button.
    compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/** 等到 [cond] 成立（最多 60 秒）：界面的时钟与主线程上排着的延时任务都随之前进。 */
fun waitFor(compose: AppRule, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "still waiting after 60 s" }
        // Each pass advances the Compose clock by 50 ms, runs main-Looper tasks due within 50 ms
        // of virtual time, and sleeps 20 ms of real time for background threads.
        compose.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    compose.waitForIdle()
}

/** 输入框：测试标签 → 占位文字 / 上方标注文字之后的第一个可输入节点（按界面顺序）。 */
fun field(compose: AppRule, key: String): SemanticsNodeInteraction {
    compose.waitForIdle()
    // Builds a pre-order list of every node under every root, including dialogs. "After the label"
    // therefore means later in this tree order.
    val order = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { order += n; n.children.forEach(::walk) }
    compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    val settable = { n: SemanticsNode -> n.config.contains(SemanticsActions.SetText) }
    // An exact test-tag match on an editable node wins. Otherwise, text must equal the key
    // exactly, so "账户密码" never matches the label "确认账户密码".
    val target = order.firstOrNull { settable(it) && it.config.getOrNull(SemanticsProperties.TestTag) == key }
        ?: order.indexOfFirst { key in texts(it) }.takeIf { it >= 0 }?.let { i ->
            // A placeholder sits inside its field; a label comes just before it.
            generateSequence(order[i]) { it.parent }.firstOrNull(settable) ?: order.drop(i).firstOrNull(settable)
        }
        ?: error("no text field for '$key'")
    // The interaction is pinned to the semantics id that was found, not to the key, so later text
    // changes do not redirect it.
    return compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }, useUnmergedTree = true)
}
