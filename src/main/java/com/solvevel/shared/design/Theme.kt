/*
 * Builds the app's Material theme from fixed light and dark palettes and the settings held in
 * AppC. PmTheme picks a base palette by mode and the pure-black flag, then either re-tints it from
 * a user colour through derivePalette or applies the stock nav pill, and stores the result in
 * AppC.pal. colorSchemeOf maps that palette onto Material colour roles, and PmTypography gives
 * every text style the app font. AppC.baseAccent and AppC.pal are rewritten on each composition,
 * so readers see values for the latest mode and colour choice.
 */
package com.solvevel.shared.design

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit

/**
 * Light-mode base palette of 45 positional colours; it is internal, so unlike the dark bases it is
 * visible across the module.
 */
internal val LightBase = Palette(
    Color(0xFFF3F3F3), Color(0xFFFFFFFF), Color(0xFFF7F7F7), Color(0xFF0067C0),
    Color(0xFFFFFFFF), Color(0xFFF3F3F3), Color(0xFFE9E9E9), Color(0xFF0067C0),
    Color(0xFF107C10), Color(0xFFC42B1C), Color(0xFFCA5010), Color(0xFFD09614),
    Color(0xFF1B1B1B), Color(0xFF404040), Color(0xFF5A5A5A), Color(0xFF4C4C4C),
    Color(0xFF8C8C8C), Color(0xFF9C9C9C), Color(0xFFABABAB), Color(0xFFC4C4C4),
    Color(0xFFA6A6A6), Color(0xFF8C8C8C), Color(0xFFB8B8B8), Color(0xFF8C8C8C),
    Color(0xFFB0B0B0), Color(0xFFF2F2F2), Color(0xFFE6E6E6), Color(0xFFE9E9E9),
    Color(0xFFD6D6D6), Color(0xFFE7E7E7), Color(0xFFE6E6E6), Color(0xFFF0F0F0),
    Color(0xFFE6E6E6), Color(0xFFE3E3E3), Color(0xFFE1E1E1), Color(0xFFEBEBEB),
    Color(0xFFFFF4CE), Color(0xFF8A6D1A), Color(0xFFE6F2E6), Color(0xFF107C10),
    Color(0xFFFAF3DC), Color(0xFF7A6A2F), Color(0xFFB8B8B8), Color(0xFFE4E4E4),
    Color(0xFFFAFAFA),
)

/**
 * Dark-mode base with the same 45 positions as LightBase, so each argument fills the same Palette
 * field as its light counterpart.
 */
private val DarkBase = Palette(
    Color(0xFF1C1C1C), Color(0xFF2A2A2A), Color(0xFF303030), Color(0xFF4CA6E7),
    Color(0xFF000000), Color(0xFF202020), Color(0xFF333333), Color(0xFF4CA6E7),
    Color(0xFF6CCB5F), Color(0xFFFF7B73), Color(0xFFF2994A), Color(0xFFF0C36B),
    Color(0xFFF2F2F2), Color(0xFFE8E8E8), Color(0xFFC8C8C8), Color(0xFFD0D0D0),
    Color(0xFF9A9A9A), Color(0xFF8C8C8C), Color(0xFF7A7A7A), Color(0xFF5E5E5E),
    Color(0xFF8A8A8A), Color(0xFF9A9A9A), Color(0xFF6E6E6E), Color(0xFF8C8C8C),
    Color(0xFF6B6B6B), Color(0xFF2E2E2E), Color(0xFF353535), Color(0xFF333333),
    Color(0xFF454545), Color(0xFF464646), Color(0xFF3A3A3A), Color(0xFF333333),
    Color(0xFF3A3A3A), Color(0xFF383838), Color(0xFF3A3A3A), Color(0xFF242424),
    Color(0xFF3A2F0B), Color(0xFFF2D06B), Color(0xFF16301B), Color(0xFF6CCB5F),
    Color(0xFF33290B), Color(0xFFE0C583), Color(0xFF555555), Color(0xFF444444),
    Color(0xFFB0B0B0),
)

/** Pitch-black variant of [DarkBase]: black background and a near-black bar. */
private val DarkPureBlack = DarkBase.copy(
    bg = Color(0xFF000000),
    barSurface = Color(0xFF0A0A0A),
)

/**
 * Starts from the default Material Typography and rebuilds all fifteen styles through withAppFont,
 * so sizes and weights stay the defaults while font family and line height change.
 */
private val PmTypography: Typography = Typography().run {
    Typography(
        displayLarge = displayLarge.withAppFont(),
        displayMedium = displayMedium.withAppFont(),
        displaySmall = displaySmall.withAppFont(),
        headlineLarge = headlineLarge.withAppFont(),
        headlineMedium = headlineMedium.withAppFont(),
        headlineSmall = headlineSmall.withAppFont(),
        titleLarge = titleLarge.withAppFont(),
        titleMedium = titleMedium.withAppFont(),
        titleSmall = titleSmall.withAppFont(),
        bodyLarge = bodyLarge.withAppFont(),
        bodyMedium = bodyMedium.withAppFont(),
        bodySmall = bodySmall.withAppFont(),
        labelLarge = labelLarge.withAppFont(),
        labelMedium = labelMedium.withAppFont(),
        labelSmall = labelSmall.withAppFont(),
    )
}

// Re-tints the mode base from the user's chosen colour: the nav pill takes the
// colour itself, the accent is made readable on cards, and a few neutral
// surfaces become faint variants of the colour.
private fun derivePalette(base: Palette, theme: Color, dark: Boolean): Palette {
    // The accent is checked against the base card colour, not the re-tinted cardTint.
    val accentText = accentTextFor(theme, base.card)
    // The tints differ only in their factor, which is lower in dark mode: cardTint uses 0.88 in
    // light and 0.62 in dark, divider 0.74 and 0.42.
    val tint = faintVariant(theme, dark, if (dark) 0.62f else 0.88f)
    val softTint = faintVariant(theme, dark, if (dark) 0.55f else 0.82f)
    val deepTint = faintVariant(theme, dark, if (dark) 0.42f else 0.74f)
    // Only these six fields change; every other field keeps the base value.
    return base.copy(
        navPillOn = theme,
        accent = accentText,
        iconCircleBg = faintVariant(theme, dark, if (dark) 0.4f else 0.86f),
        cardTint = tint,
        divider = deepTint,
        chipGray = softTint,
    )
}

/**
 * Wraps content in a MaterialTheme built from the current AppC settings, with the system dark flag
 * supplied by the caller.
 */
@Composable
fun PmTheme(systemDark: Boolean, content: @Composable () -> Unit) {
    // Synced before AppC.isDark is read, so the mode choice below follows the latest system flag.
    AppC.syncSystemDark(systemDark)
    val dark = AppC.isDark
    // pureBlack matters only in dark mode; light mode uses LightBase whatever it holds.
    val base = if (dark) {
        if (AppC.pureBlack) DarkPureBlack else DarkBase
    } else LightBase
    // Saved before any custom re-tint, so AppC.baseAccent keeps the stock accent even when a theme
    // colour is active.
    AppC.baseAccent = base.accent
    AppC.pal = if (AppC.themeCustom) {
        derivePalette(base, AppC.themeColor, dark)
    } else {
        // Stock themes: the nav pill blends into the bar.
        base.copy(navPillOn = base.barSurface)
    }
    // Built from AppC.pal after it is assigned above, so MaterialTheme and readers of AppC.pal
    // share one palette.
    MaterialTheme(colorScheme = colorSchemeOf(AppC.pal, dark),
                  typography = PmTypography, content = content)
}

// Swaps in the app font family and drops the fixed line height.
private fun TextStyle.withAppFont(): TextStyle =
    copy(
        fontFamily = appFontFamily,
        lineHeight = TextUnit.Unspecified,
    )

/**
 * Both branches set the same seventeen roles; the mode only decides which builder's defaults fill
 * the rest. Example: primary is the accent, and onPrimary is readableOn of that accent.
 */
private fun colorSchemeOf(p: Palette, dark: Boolean): ColorScheme =
    if (dark) darkColorScheme(
        primary = p.accent,
        onPrimary = readableOn(p.accent),
        primaryContainer = p.iconCircleBg,
        onPrimaryContainer = p.titleDark,
        background = p.bg,
        onBackground = p.textPrimary,
        surface = p.card,
        onSurface = p.textPrimary,
        surfaceVariant = p.chipGray,
        onSurfaceVariant = p.textMuted,
        error = p.danger,
        outline = p.iconIdle,
        outlineVariant = p.divider,
        surfaceContainer = p.card,
        surfaceContainerHigh = p.cardTint,
        secondaryContainer = p.iconCircleBg,
        onSecondaryContainer = p.titleDark,
    )
    else lightColorScheme(
        primary = p.accent,
        onPrimary = readableOn(p.accent),
        primaryContainer = p.iconCircleBg,
        onPrimaryContainer = p.titleDark,
        background = p.bg,
        onBackground = p.textPrimary,
        surface = p.card,
        onSurface = p.textPrimary,
        surfaceVariant = p.chipGray,
        onSurfaceVariant = p.textMuted,
        error = p.danger,
        outline = p.iconIdle,
        outlineVariant = p.divider,
        surfaceContainer = p.card,
        surfaceContainerHigh = p.cardTint,
        secondaryContainer = p.iconCircleBg,
        onSecondaryContainer = p.titleDark,
    )
