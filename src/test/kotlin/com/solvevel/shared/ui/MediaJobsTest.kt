/*
 * Drives the import/export screen and the avatar picker end to end under Robolectric, answering
 * each system picker through the activity shadow instead of a real document UI. Each test creates
 * a local account, skips the two first-run prompts and then clicks through the screens. A picker
 * is answered by taking the pending startActivityForResult request and returning a content URI
 * that the shadow content resolver has been told to serve or capture. The export test chains its
 * steps: the .pm bytes captured on export become the input for the later import, so the conflict
 * page compares the exported password with the one changed locally.
 */
package com.solvevel.shared.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solvevel.android.MainActivity
import com.solvevel.android.freshDevice
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.createLocalAccount
import com.solvevel.shared.state.flushSaves
import com.solvevel.shared.storage.avatarFilePath
import com.solvevel.shared.storage.b64ToBytes
import com.solvevel.shared.storage.readBytes
import com.solvevel.shared.vault.ItemKind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** 第 23、24 项：经系统选择器导出 / 导入（含冲突页），选图裁剪成头像。选择器的结果由 Robolectric 的 Activity 影子送回。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MediaJobsTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs freshDevice() before the activity rule starts and tears it down after that
     * rule finishes, so MainActivity launches onto the state it prepares.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshDevice()).around(compose)

    private fun unlockedAccount() {
        createLocalAccount()
        // Wait for recomposition so the first prompt exists before the first click.
        compose.waitForIdle()
        // 首次进入时的 PIN 与指纹两步都先跳过。
        repeat(2) { compose.onNodeWithText("先不用").performClick() }
    }

    /** 取走最近一次 startActivityForResult 的请求，以 [data] 作结果送回。 */
    private fun answerPicker(data: Uri): Intent {
        // Casting to Activity selects the Activity shadow, whose nextStartedActivityForResult pops
        // the latest pending request; if no picker was launched it returns null and reading intent
        // fails the test.
        val shadow = shadowOf(compose.activity as Activity)
        val request = shadow.nextStartedActivityForResult.intent
        // receiveResult matches the request to the launcher that started it, so the app's result
        // callback runs with RESULT_OK and the given URI as data.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(data))
        // Lets the UI changes caused by the callback, such as the success text or the conflict
        // page, compose before the caller asserts.
        compose.waitForIdle()
        return request
    }

    /**
     * Registered input streams are served when the app opens a URI for reading; registered output
     * streams capture whatever the app writes to that URI.
     */
    private fun resolver() = shadowOf(compose.activity.contentResolver)

    @Test
    fun exportThroughSavePickerAndImportBackWithConflictChoice() {
        unlockedAccount()
        val mail = AppState.addItem(null, ItemKind.CATEGORY) { it.copy(title = "邮箱") }
        val work = AppState.addItem(mail.id, ItemKind.ENTRY) { it.copy(title = "工作", username = "u1", password = "pw1") }
        flushSaves()

        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("导入与导出").performClick()

        // 导出 .pm：「另存为」带上文件名与类型，写入选中的位置。
        compose.onNodeWithText("导出加密库文件（vault.pm）").performClick()
        val pmUri = Uri.parse("content://test.docs/out/backup.pm")
        // The output stream is registered before the picker is answered because the app writes as
        // soon as the result arrives.
        val pmOut = ByteArrayOutputStream().also { resolver().registerOutputStream(pmUri, it) }
        val saveReq = answerPicker(pmUri)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveReq.action)
        assertEquals("application/octet-stream", saveReq.type)
        // The suggested name needs the 密码管家- prefix, no spaces or colons, and a .pm ending;
        // 密码管家-abc.pm matches, 密码管家-a b.pm does not.
        assertTrue(saveReq.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("密码管家-[^ :]+\\.pm")))
        compose.onNodeWithText("已导出").assertExists()
        // A non-empty buffer shows that data really went through the registered stream, not only
        // that success was reported.
        assertTrue(pmOut.size() > 0)

        // 导出表格（含密码）：xlsx 类型，写出的是 zip 包。
        compose.onNodeWithText("导出表格（xlsx）").performClick()
        // The xlsx export first asks whether to include passwords; this picks the variant that
        // includes them.
        compose.onNodeWithText("导出含密码的表格").performClick()
        val xlsxUri = Uri.parse("content://test.docs/out/table.xlsx")
        val xlsxOut = ByteArrayOutputStream().also { resolver().registerOutputStream(xlsxUri, it) }
        val xlsxReq = answerPicker(xlsxUri)
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsxReq.type)
        assertTrue(xlsxReq.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".xlsx"))
        // An xlsx file is a zip archive, and a zip archive starts with the ASCII bytes PK;
        // copyOf(2) pads with zeros when fewer bytes were written, so the check fails instead of
        // throwing.
        assertEquals("PK", String(xlsxOut.toByteArray().copyOf(2)))

        // 本机改了密码，再从刚导出的 .pm 导入：冲突页选「导入」那一侧，密码回到导出时的值。
        AppState.updateItem(work.id) { it.copy(password = "pw2") }
        // The password was changed after the export, so the exported file still holds pw1 and the
        // import must see exactly one conflict.
        compose.onNodeWithText("从备份文件导入（.pm / .xlsx）").performClick()
        val inUri = Uri.parse("content://test.docs/in/backup.pm")
        // The bytes captured by the earlier export are served back as the picked file, making this
        // a round trip of the app's own backup.
        resolver().registerInputStream(inUri, pmOut.toByteArray().inputStream())
        val openReq = answerPicker(inUri)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openReq.action)
        compose.onNodeWithText("发现 1 处冲突").assertExists()
        // The conflict page shows both values; pw1 is the imported side because the local side now
        // reads pw2.
        compose.onNodeWithText("pw1").performClick()
        compose.onNodeWithText("按所选导入").performClick()
        // Zero new items because both rows already exist locally; only the chosen conflict side
        // counts as an update.
        compose.onNodeWithText("已导入 0 条新数据，另按所选更新 1 处").assertExists()
        assertEquals("pw1", AppState.vault.items.first { it.id == work.id }.password)
    }

    @Test
    fun pickCropAndSaveAvatar() {
        unlockedAccount()
        compose.onNodeWithText("我的").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("更换头像").performClick()

        // 一张 800×600 的图：左半红、右半蓝。
        val bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        // The first fill paints the whole bitmap red; clipping to x 400–800 before the blue fill
        // leaves the left half red.
        Canvas(bmp).apply { drawColor(Color.RED); clipRect(400, 0, 800, 600); drawColor(Color.BLUE) }
        // Android ignores the quality argument for PNG, which is lossless, so the pixel colours
        // survive exactly.
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://test.media/images/1")
        resolver().registerInputStream(uri, png.inputStream())
        val req = answerPicker(uri)
        // The avatar picker uses GET_CONTENT with an image MIME filter, unlike the document
        // actions used for import and export.
        assertEquals(Intent.ACTION_GET_CONTENT, req.action)
        assertEquals("image/*", req.type)

        // 裁剪面板打开；不缩放不平移直接完成，裁出中间的正方形。
        compose.onNodeWithText("调整头像").assertExists()
        compose.onNodeWithText("完成").performClick()
        // Polls for up to 10,000 ms until the crop source is cleared, then idles so the closed
        // panel leaves composition.
        compose.waitUntil(10_000) { AvatarCrop.source == null }
        compose.waitForIdle()
        compose.onNodeWithText("调整头像").assertDoesNotExist()

        val saved = readBytes(avatarFilePath())!!
        // The stored file must stay within AVATAR_MAX_BYTES and decode to an AVATAR_SIZE square.
        assertTrue(saved.size <= AVATAR_MAX_BYTES)
        val out = BitmapFactory.decodeByteArray(saved, 0, saved.size)
        assertEquals(AVATAR_SIZE, out.width)
        assertEquals(AVATAR_SIZE, out.height)
        // 中间正方形跨两种颜色：左边红、右边蓝。
        assertTrue(Color.blue(out.getPixel(AVATAR_SIZE - 40, 256)) > 200)
        assertTrue(Color.red(out.getPixel(40, 256)) > 200)
        // 存进了档案（Base64），「我的」页读到的就是这张图。
        assertArrayEquals(saved, b64ToBytes(AppState.userSession!!.profile.avatar))
        // The width check confirms AvatarStore now serves the newly cropped image.
        assertEquals(AVATAR_SIZE, AvatarStore.image()!!.width)
    }
}
