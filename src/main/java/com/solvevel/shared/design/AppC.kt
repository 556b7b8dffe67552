package com.solvevel.shared.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

/* 运行时调色板：主题模式、系统深浅色、自定义主题色与纯黑开关，各页面从 AppC 读颜色。 */

/** 默认主题色（与设置里 themeColor 的默认值一致）。 */
val DEFAULT_THEME = Color(0xFF29B6F6)

/**
 * 一套界面颜色。LightBase / DarkBase 按位置传参，字段顺序即颜色的角色，45 个。
 * noteBg / noteText / navIconOff 三个位置目前没有页面读取。
 */
data class Palette(
    val bg: Color,
    val card: Color,
    val bg2: Color,
    val accent: Color,
    val primaryText: Color,
    val barSurface: Color,
    val chipGray: Color,
    val accentFill: Color,
    val success: Color,
    val danger: Color,
    val orange: Color,
    val amber: Color,
    val titleDark: Color,
    val textPrimary: Color,
    val textBody: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textFaint: Color,
    val textHint: Color,
    val textDisabled: Color,
    val placeholder: Color,
    val ink: Color,
    val iconIdle: Color,
    val avatarIcon: Color,
    val textFaint2: Color,
    val cardTint: Color,
    val divider: Color,
    val bg3: Color,
    val cardBorder: Color,
    val hairline: Color,
    val glassBorder: Color,
    val glassFill: Color,
    val padKey: Color,
    val padKeyDown: Color,
    val chrome: Color,
    val avatarBg: Color,
    val warnBg: Color,
    val warnText: Color,
    val tipBg: Color,
    val tipText: Color,
    val noteBg: Color,
    val noteText: Color,
    val navIconOff: Color,
    val iconCircleBg: Color,
    val navPillOn: Color,
)

/**
 * 当前生效的调色板。PmTheme 每次组合时按 mode / 系统深浅色 / 自定义主题色重算 [pal]；
 * 颜色属性都转读 [pal]，普通 getter，非 @Composable 也能读。
 */
object AppC {
    var pal: Palette by mutableStateOf(LightBase)
    /** 当前模式下未经自定义主题色改写的原始强调色。 */
    var baseAccent: Color by mutableStateOf(LightBase.accent)

    /** 主题模式：0 跟随系统，1 浅色，2 深色。 */
    var mode: Int by mutableStateOf(0)
    var themeCustom: Boolean by mutableStateOf(false)
    var themeColor: Color by mutableStateOf(DEFAULT_THEME)
    var pureBlack: Boolean by mutableStateOf(false)

    private var systemDark: Boolean by mutableStateOf(false)

    fun syncSystemDark(dark: Boolean) {
        if (systemDark != dark) systemDark = dark
    }

    val isDark: Boolean
        get() = when (mode) {
            1 -> false
            2 -> true
            else -> systemDark
        }

    val bg get() = pal.bg
    val card get() = pal.card
    val bg2 get() = pal.bg2
    val accent get() = pal.accent
    val primaryText get() = pal.primaryText
    val barSurface get() = pal.barSurface
    val chipGray get() = pal.chipGray
    val accentFill get() = pal.accentFill
    val success get() = pal.success
    val danger get() = pal.danger
    val error get() = pal.danger
    val orange get() = pal.orange
    val amber get() = pal.amber
    val titleDark get() = pal.titleDark
    val textPrimary get() = pal.textPrimary
    val textBody get() = pal.textBody
    val textSecondary get() = pal.textSecondary
    val textMuted get() = pal.textMuted
    val textFaint get() = pal.textFaint
    val textHint get() = pal.textHint
    val textDisabled get() = pal.textDisabled
    val placeholder get() = pal.placeholder
    val ink get() = pal.ink
    val avatarIcon get() = pal.avatarIcon
    val textFaint2 get() = pal.textFaint2
    val cardTint get() = pal.cardTint
    val divider get() = pal.divider
    val bg3 get() = pal.bg3
    val cardBorder get() = pal.cardBorder
    val hairline get() = pal.hairline
    val glassBorder get() = pal.glassBorder
    val glassFill get() = pal.glassFill
    val padKey get() = pal.padKey
    val padKeyDown get() = pal.padKeyDown
    val chrome get() = pal.chrome
    val avatarBg get() = pal.avatarBg
    val warnBg get() = pal.warnBg
    val warnText get() = pal.warnText
    val tipBg get() = pal.tipBg
    val tipText get() = pal.tipText
}

/** 在 [bg] 上可读的文字色：亮底用黑，暗底用白。 */
fun readableOn(bg: Color): Color = if (bg.luminance() > 0.45f) Color.Black else Color.White

private fun contrast(a: Color, b: Color): Float {
    val la = a.luminance() + 0.05f
    val lb = b.luminance() + 0.05f
    return if (la > lb) la / lb else lb / la
}

/**
 * 主题色用作卡片上的文字/图标时的颜色：与 [card] 对比度不足 3:1 时，
 * 逐步向黑（亮卡片）或白（暗卡片）靠，直到够读。
 */
fun accentTextFor(theme: Color, card: Color): Color {
    val toward = if (card.luminance() > 0.5f) Color.Black else Color.White
    var c = theme
    var f = 0f
    while (contrast(c, card) < 3f && f < 1f) {
        f += 0.05f
        c = lerp(theme, toward, f)
    }
    return c
}

/** 主题色的浅淡变体：浅色模式向白混合，深色模式向黑混合，[fraction] 为混入比例。 */
fun faintVariant(theme: Color, dark: Boolean, fraction: Float): Color =
    lerp(theme, if (dark) Color.Black else Color.White, fraction)

/** "#RRGGBB"（或 "#AARRGGBB"，# 可省）解析为颜色；格式不对返回 null。 */
fun parseHexColor(s: String): Color? {
    val h = s.trim().removePrefix("#")
    if (h.length != 6 && h.length != 8) return null
    val v = h.toLongOrNull(16) ?: return null
    return if (h.length == 6) Color(0xFF000000L or v) else Color(v)
}

/** 颜色转 "#RRGGBB"（不含透明度）。 */
fun hexOf(c: Color): String = "#%06X".format(c.toArgb() and 0xFFFFFF)
