/*
 * Checks the rules the auth flows depend on, through the same MainActivity harness and
 * fresh-device chain as AuthJobsTest. The rules covered are the password checklist and its
 * confirmation gate on account creation, the PIN lockout after five misses, and the message when
 * biometric hardware is unavailable. Each test prepares state through AppState or the wizard, then
 * reads the screen and the stored settings.
 */
package com.solvevel.android

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.MASTER
import com.solvevel.shared.state.PinResult
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.await
import com.solvevel.shared.state.createLocalAccount
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** 认证各项倚仗的规则：账户密码要求、PIN 连错上限、生物识别不可用时的提示。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AuthRulesTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(freshDevice()).around(compose)

    private fun click(text: String) = clickText(compose, text)
    private fun waitFor(text: String) = waitText(compose, text)

    @Test
    fun accountPasswordNeedsLengthThreeKindsGoodStrengthAndAMatchingConfirmation() {
        waitFor("创建新账户")
        click("创建新账户")
        click("跳过，只在本机使用")
        field(compose, "如 工作、个人").performTextInput("个人")
        // "abcdefgh" meets exactly one of the three checklist items, as the counts below show.
        field(compose, "账户密码").performTextInput("abcdefgh")
        compose.onAllNodesWithContentDescription("已满足").assertCountEquals(1)
        compose.onAllNodesWithContentDescription("未满足").assertCountEquals(2)
        field(compose, "账户密码").performTextClearance()
        // Clearing first matters because input appends; MASTER then meets all three items.
        field(compose, "账户密码").performTextInput(MASTER)
        compose.onAllNodesWithContentDescription("已满足").assertCountEquals(3)
        // The confirmation lacks only its last character, so it is a near match that must still be
        // rejected.
        field(compose, "确认账户密码").performTextInput(MASTER.dropLast(1))
        waitFor("两次不一致")
        // While the two entries differ, the create button has no click action at all, not just a
        // disabled look.
        compose.onNodeWithText("创建账户").assertHasNoClickAction()
        // Appending the missing last character completes the match without retyping.
        field(compose, "确认账户密码").performTextInput(MASTER.last().toString())
        waitFor("两次一致")
        compose.onNodeWithText("创建账户").assertHasClickAction()
    }

    @Test
    fun fiveWrongPinsTurnPinUnlockOffAndLeaveTheAccountPassword() {
        createLocalAccount()
        assertTrue(await { cb: (PinResult) -> Unit -> AppState.setPinAsync("246810", cb) }.ok)
        AppState.lock()
        waitFor("用账户密码解锁")
        // For n = 0..3, the warning after each miss counts down 4, 3, 2, 1 remaining tries.
        repeat(4) { n ->
            "135790".forEach { click(it.toString()) }
            waitFor("还可试 ${4 - n} 次")
        }
        "135790".forEach { click(it.toString()) }
        waitFor("PIN 已连错 5 次")
        waitFor("输入账户密码解锁")
        // After the lockout, the PIN setup is removed entirely, leaving only the password.
        assertFalse(AppState.pinConfigured)
    }

    @Test
    fun enablingBiometricsWithoutHardwareSaysSo() {
        createLocalAccount()
        AppState.dismissPinPrompt()
        waitFor("启用指纹解锁")
        val mgr = ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)
        // The shadow is switched off after the button has appeared but before it is clicked, so
        // the hardware check runs at click time.
        Shadow.extract<ShadowBiometricManager>(mgr).setCanAuthenticate(false)
        click("启用指纹解锁")
        waitFor("本机没有可用的生物识别硬件")
        assertFalse(SettingsStore.current.biometricEnabled)
    }
}
