package com.solvevel.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.PmTheme
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.ui.AvatarCropScreen
import com.solvevel.shared.ui.Nav
import com.solvevel.shared.ui.ObserveFoldableDevice
import com.solvevel.shared.ui.Screen
import com.solvevel.shared.ui.SystemBackHandler
import com.solvevel.shared.ui.currentScreen

/** 当前导航层；屏幕一换，未解锁时的导航图标会话随之重开（[OpenSessionIfLocked]）。 */
val LocalAppScreen: ProvidableCompositionLocal<Screen> = compositionLocalOf { Screen.Main(0) }

/**
 * 应用根：主题（跟随系统深浅色）→ 折叠屏探测、待应用的主密码轮换、导航图标会话 →
 * 根容器跑 [AppRootContent] → 头像裁剪层。已解锁时系统返回键走应用内导航，退到底才交给系统。
 */
@Composable
fun AppRoot() {
    PmTheme(isSystemInDarkTheme()) {
        ObserveFoldableDevice()
        ApplyPendingMasterRotated()
        ScreenSession()
        // Registered before the pages, so any page's own back handler takes precedence.
        SystemBackHandler(AppState.status == AppStatus.UNLOCKED && Nav.canGoBack()) { Nav.goBack() }
        BoxWithConstraints(Modifier.fillMaxSize().background(AppC.bg), content = AppRootContent)
        // AvatarCropScreen draws nothing while no crop is open.
        AvatarCropScreen()
    }
}

/** 只在这一小块里读当前屏幕，导航变化不必重组整个根。 */
@Composable
private fun ScreenSession() {
    CompositionLocalProvider(LocalAppScreen provides currentScreen()) { OpenSessionIfLocked() }
}

/** 认证页（首次引导、锁屏、重新验证）的全屏底：页面底色，避开系统栏与软键盘。 */
@Composable
fun AuthScreen(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(AppC.bg).windowInsetsPadding(WindowInsets.systemBars).imePadding(),
    ) { content() }
}
