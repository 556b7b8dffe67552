package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Fixed slot contents of the main shell: tab content, top bar buttons, vault list header. */
object MainShellSlots {
    /*
     * lambda_1..11 come from an older Screen-based shell (whole-app Setup / PassphraseSetup /
     * Unlock / Main screens) whose composables are gone; nothing references them, so they stay
     * here as written, out of the build.
     */
    /*
    internal val lambda_1: @Composable AnimatedContentScope.(Screen) -> Unit = { target ->
        MainShellRoot(target)
    }
    /**
     * Picks the composable for each Screen case. Only PassphraseSetup and Main carry data into
     * their screen: the mode and the tab.
     */
    internal val lambda_2: @Composable AnimatedContentScope.(Screen) -> Unit = { target ->
        when (target) {
            is Screen.Setup -> SetupScreen()
            is Screen.PassphraseSetup -> PassphraseSetupScreen(target.mode)
            is Screen.Unlock -> UnlockScreen()
            is Screen.Main -> MainScaffold(target.tab)
        }
    }

    internal val lambda_3: @Composable AnimatedContentScope.(Screen) -> Unit = { target ->
        MainShellAnimatedRoot(target)
    }

    internal val lambda_4: @Composable () -> Unit = {
        MainShellOverlayStrip()
    }
    /**
     * The target screen is not read, so every Screen shown through this lambda gets the same card.
     */
    internal val lambda_5: @Composable AnimatedContentScope.(Screen) -> Unit = { target ->
        ScreenCard()
    }

    internal val lambda_6: @Composable BoxWithConstraintsScope.() -> Unit = {
        ConstrainedScreenContent()
    }

    /**
     * This also ignores target, so the setup content stays the same whatever screen is being
     * animated to.
     */
    internal val lambda_7: @Composable AnimatedContentScope.(Screen) -> Unit = { target ->
        SetupScreenContent()
    }

    internal val lambda_8: @Composable () -> Unit = {
        SetupWarningContent()
    }

    internal val lambda_9: @Composable () -> Unit = {
        SetupActions()
    }

    internal val lambda_10: @Composable () -> Unit = {
        SetupFooterText()
    }

    // Bottom bar hosting the content of lambda_10
    internal val lambda_11: @Composable () -> Unit = {
        GlassBottomBar(lambda_10)
    }
    */

    internal val tabContent: @Composable () -> Unit = {
        TabContentSwitch()
    }

    /**
     * The Int that the animation targets is passed straight to PageContent.
     */
    internal val tabPage: @Composable AnimatedContentScope.(Int) -> Unit = { target ->
        PageContent(target)
    }

    internal val lockButton: @Composable () -> Unit = {
        LockButton()
    }

    internal val themeModeButton: @Composable () -> Unit = {
        ThemeModeButton()
    }

    /**
     * Full width, with 2 dp above and 14 dp below to space the search bar from the list items
     * after it.
     */
    internal val vaultSearchBar: @Composable LazyItemScope.() -> Unit = {
        SearchEntryBar("搜索密码库", false, Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 14.dp))
    }

    internal val vaultEmptyHint: @Composable LazyItemScope.() -> Unit = {
        EmptyHint("点击 + 新建第一个平台")
    }
}
