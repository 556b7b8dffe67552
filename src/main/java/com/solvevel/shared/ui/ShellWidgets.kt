/*
 * Shared Compose widgets for the app shell: buttons, chips, icon buttons, copyable detail rows, a
 * live TOTP code row and a pull-to-refresh wrapper. Colors come from AppC, and taps go through
 * clickableNoRipple, mostly with a HapticKind. TotpCodeRow keeps its own clock in state that ticks
 * on whole-second boundaries. On each recomposition it derives the code, the remaining time and
 * the ring progress from that clock.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.crypto.TotpConfig
import com.solvevel.shared.crypto.totpCode
import com.solvevel.shared.crypto.totpRemainingMs
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.ChipShape
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.RowShape
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.readableOn
import com.solvevel.shared.util.nowMillis
import kotlinx.coroutines.delay

/** 整行大按钮：[primary]/[filled] 为强调色实底，[danger] 为危险色。 */
@Composable
fun BigButton(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    filled: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // primary and filled are interchangeable; either one gives a solid fill.
    val solid = primary || filled
    val bg = when {
        solid && danger -> AppC.danger
        solid -> AppC.accentFill
        else -> AppC.card
    }
    val fg = when {
        // On a solid fill, readableOn picks the text color from the chosen background, so it
        // follows whether danger or accentFill was picked.
        solid -> readableOn(bg)
        danger -> AppC.danger
        else -> AppC.accent
    }
    // A disabled button is still drawn, at 45% alpha; the enabled flag is passed to
    // clickableNoRippleEnabled with the click handler.
    Box(
        modifier.height(46.dp).alpha(if (enabled) 1f else 0.45f).clip(RowShape).background(bg)
            .clickableNoRippleEnabled(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 可选中的小药丸。 */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(ChipShape).background(if (selected) AppC.accentFill else AppC.chipGray)
            .clickableNoRipple(HapticKind.TOGGLE, onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) readableOn(AppC.accentFill) else AppC.textPrimary, fontSize = 13.sp)
    }
}

/** 行尾的小图标按钮。 */
@Composable
fun RowActionIcon(icon: ImageVector, contentDescription: String, tint: Color, onClick: () -> Unit) {
    // The 40dp box around a 20dp icon gives a larger tap target than the icon itself.
    Box(Modifier.size(40.dp).clickableNoRipple(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = tint)
    }
}

/** 标签 + 值，点整行复制。 */
@Composable
fun DetailRow(label: String, value: String, onCopy: () -> Unit) {
    // The row itself copies nothing; tapping only fires the SUCCESS haptic and calls the caller's
    // onCopy.
    Row(
        Modifier.fillMaxWidth().clickableNoRipple(HapticKind.SUCCESS, onCopy).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the remaining width, so the copy glyph stays at the
        // end and a long value is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(label, color = AppC.textFaint, fontSize = 12.sp)
            Text(value, color = AppC.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        CopyGlyph(AppC.textFaint, Modifier.size(18.dp))
    }
}

/** 当前动态码（三位或四位一组）+ 剩余秒数与进度环；每秒刷新，点一下复制。 */
@Composable
fun TotpCodeRow(config: TotpConfig) {
    // produceState is keyed on config, so the ticker restarts when config changes. The delay wakes
    // on the next whole second: now 12_345 gives a delay of 655 and a wake at 13_000. Because
    // value % 1000 is 0..999, the delay is 1..1000 and never zero.
    val now by produceState(nowMillis(), config) {
        while (true) {
            value = nowMillis()
            delay(1000 - value % 1000)
        }
    }
    val code = totpCode(config, now)
    // The period is raised to at least 1, so the progress divisor below is never zero; a period of
    // 30 gives 30_000 ms.
    val periodMs = config.period.coerceAtLeast(1) * 1000L
    val left = totpRemainingMs(config, now)
    // A tap copies only when a code exists; an invalid key gives a null code, and the tap does
    // nothing beyond the haptic.
    Row(
        Modifier.fillMaxWidth().clickableNoRipple(HapticKind.SUCCESS) { if (code != null) copySecret(code) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lengths divisible by 4 are split into groups of four, all others into groups of three.
        // So 8 digits become "1234 5678", 6 become "123 456" and 7 become "123 456 7".
        Text(
            code?.chunked(if (code.length % 4 == 0) 4 else 3)?.joinToString(" ") ?: "密钥无效",
            Modifier.weight(1f),
            color = if (code != null) AppC.accent else AppC.danger,
            fontSize = if (code != null) 26.sp else 14.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
        )
        // Rounds up to whole seconds: 12_001 ms shows 13 and 12_000 shows 12, so the display never
        // reads 0 while time remains.
        Text("${(left + 999) / 1000} 秒", color = AppC.textFaint, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        // The ring shows the share of the period left; 15_000 of 30_000 ms gives 0.5.
        CircularProgressIndicator(
            progress = { left.toFloat() / periodMs },
            modifier = Modifier.size(18.dp),
            color = AppC.accent,
            strokeWidth = 2.dp,
            trackColor = AppC.divider,
        )
    }
}

/** 复制图标。 */
@Composable
fun CopyGlyph(color: Color, modifier: Modifier) {
    Icon(AppIcons.contentCopy, "复制", modifier, tint = color)
}

/** 显示/隐藏密码的眼睛：[open] 为真时密码已露明，图标给出「隐藏」。 */
@Composable
fun EyeIcon(open: Boolean, color: Color) {
    // The icon shows the action a tap would take, so an open (visible) password shows
    // visibilityOff.
    Icon(
        if (open) AppIcons.visibilityOff else AppIcons.visibility,
        if (open) "隐藏密码" else "显示密码",
        Modifier.size(20.dp),
        tint = color,
    )
}

/** 下拉同步：指示器避开顶栏（[topPadding]）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppPullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier,
    topPadding: Dp,
    content: @Composable () -> Unit,
) {
    // The same state goes to the box and the custom indicator so the indicator follows the pull.
    // The indicator is pushed down by topPadding to clear the top bar.
    val state = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = topPadding),
                containerColor = AppC.card,
                color = AppC.accent,
            )
        },
    ) { PullToRefreshContent(content) }
}
