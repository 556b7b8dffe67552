/*
 * Shared Compose building blocks for settings and onboarding screens: cards, tappable rows,
 * toggles, dropdown choices, collapsible sections, tip boxes, segmented step bars and a bottom
 * sheet of actions. Most tap handling goes through clickableNoRipple, so those taps share the 8dp
 * clip, show no press indication, and may call haptic before the caller's handler. Colors come
 * from AppC and shapes from the constants below, so editing either restyles every component at
 * once. The components keep no shared state: ChoiceRow remembers only whether its own menu is
 * open, and callers own every checked, selected and expanded value.
 */
package com.solvevel.shared.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* 统一组件库：各页面共用的卡片、行、分隔线、OOBE 进度条等组件。 */

internal val CardShape = RoundedCornerShape(8.dp)
/**
 * Same radius as CardShape but kept separate, because clickableNoRipple and TipBar clip with it,
 * so a change here affects every tappable row without touching cards.
 */
internal val RowShape = RoundedCornerShape(8.dp)
/**
 * The 50 is a percentage of the shorter side, so corners stay fully rounded into pill ends at any
 * height.
 */
internal val ChipShape = RoundedCornerShape(50)

/**
 * Passed as the card's default elevation, so cards sit flat and stand apart from the page only
 * through containerColor.
 */
private val CARD_ELEVATION = 0.dp

/**
 * 设置项卡片：统一圆角与底色，无阴影。content 接收局部 ColumnScope。
 */
@Composable
fun PmCard(
    modifier: Modifier = Modifier,
    shape: Shape = CardShape,
    containerColor: Color = AppC.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Thin wrapper that fixes colors and elevation, so callers pick only shape, color and content.
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = CARD_ELEVATION),
        content = content,
    )
}

/**
 * A null onClick leaves the modifier chain unchanged, so the row gets no clip, no haptic and no
 * click handling; because the click modifier comes before padding, the tap area includes the
 * padding.
 */
@Composable
fun PmCardRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: PaddingValues =
        PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickableNoRipple(onClick = onClick) else Modifier)
            .padding(padding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** 无涟漪点击：不留点击高亮残影，点击时带触感反馈。 */
@Composable
fun Modifier.clickableNoRipple(
    kind: HapticKind? = HapticKind.TAP,
    onClick: () -> Unit,
): Modifier {
    // 点击区域按行圆角裁剪。
    val source = remember { MutableInteractionSource() }
    // The interaction source is remembered so it survives recomposition, and the null indication
    // is what removes the ripple.
    return this.clip(RowShape).clickable(interactionSource = source, indication = null) {
        // A null kind skips the feedback entirely; otherwise haptic runs before onClick, so the
        // feedback fires even if the handler changes screens.
        if (kind != null) haptic(kind)
        onClick()
    }
}

/**
 * Toggle row where the whole 52dp row, not the switch, receives the tap and reports the inverted
 * value, e.g. checked = true calls onToggle(false).
 */
@Composable
fun ToggleRow(
    label: String, checked: Boolean, enabled: Boolean = true,
    fillColor: Color = AppC.accentFill, onToggle: (Boolean) -> Unit,
) {
    // When disabled the row still takes the tap and plays the TOGGLE haptic, but onToggle is
    // skipped and everything is drawn at 40% alpha.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clickableNoRipple(kind = HapticKind.TOGGLE) { if (enabled) onToggle(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = AppC.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Normal, modifier = Modifier.weight(1f))
        // 去掉开关的最小触控尺寸，避免它撑开行；整行本身可点击。
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // A null onCheckedChange makes the switch display-only, so the row's handler is the
            // single source of changes and a tap cannot toggle twice.
            Switch(
                checked = checked, onCheckedChange = null, enabled = enabled,
                colors = SwitchDefaults.colors(checkedTrackColor = fillColor.copy(alpha = 0.85f)),
            )
        }
    }
}

@Composable
fun EntryRow(label: String, detail: String = "", enabled: Boolean = true, onClick: () -> Unit) {
    // As with ToggleRow, a disabled row still consumes taps and plays the haptic; only onClick is
    // skipped, and the label and chevron switch to textDisabled.
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clickableNoRipple(onClick = { if (enabled) onClick() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (enabled) AppC.textPrimary else AppC.textDisabled, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // An empty detail drops both the text and its spacer, so the chevron sits right after the
        // weighted label.
        if (detail.isNotEmpty()) {
            Text(detail, color = AppC.textFaint, fontSize = 13.sp)
            Spacer(Modifier.size(6.dp))
        }
        Icon(AppIcons.keyboardArrowRight, null, modifier = Modifier.size(20.dp),
            tint = if (enabled) AppC.textFaint2 else AppC.textDisabled)
    }
}

@Composable
fun ThinDivider(modifier: Modifier = Modifier) {
    // The height modifier sets the line's box to 0.67dp, below one dp, for a hairline look.
    HorizontalDivider(modifier = modifier.height(0.67f.dp), color = AppC.divider)
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, color = AppC.textFaint, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = modifier.padding(start = 4.dp, bottom = 6.dp))
}

@Composable
fun TipBar(text: String, warn: Boolean = false, modifier: Modifier = Modifier) {
    // Clipping before the background rounds the fill's corners; padding comes last so the text
    // sits inside the tinted area.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RowShape)
            .background(if (warn) AppC.warnBg else AppC.tipBg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(text, color = if (warn) AppC.warnText else AppC.tipText, fontSize = 12.sp)
    }
}

/**
 * Default segment count for OobeProgressBar and OobeStepHeader.
 */
const val OOBE_STEP_COUNT = 4 // 权限步骤总数
/**
 * Pass this as steps when the flow includes the biometric step, so the bar gets five segments.
 */
const val OOBE_STEP_WITH_BIOMETRIC = 5 // 含生物识别时的步骤总数

/** OOBE 顶部分段进度条：共 steps 段，前 filled 段填充，其余为细线色。 */
@Composable
fun OobeProgressBar(filled: Int, modifier: Modifier = Modifier, steps: Int = OOBE_STEP_COUNT) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Segment i is filled when i < filled, e.g. filled = 2, steps = 4 fills indices 0 and 1
        // and leaves 2 and 3 hairline; filled of zero or less fills none, and filled >= steps
        // fills all.
        for (i in 0 until steps) {
            // Each segment takes weight 1f, so all segments share the width equally after the 4dp
            // gaps.
            Box(
                Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (i < filled) AppC.accentFill else AppC.hairline),
            )
        }
    }
}

/** OOBE 步骤页共用的顶部区：返回键（第一步=null 时占位保对称）+ 分段进度条（左右内缩 20dp）。 */
@Composable
fun OobeStepHeader(filled: Int, onBack: (() -> Unit)? = null, modifier: Modifier = Modifier, steps: Int = OOBE_STEP_COUNT) {
    Row(modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 30dp box is composed even when onBack is null, so the progress bar starts at the
        // same x on every step.
        Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
            // Unlike clickableNoRipple this uses plain clickable, so the default press indication
            // shows; the TAP haptic runs before onBack.
            if (onBack != null) Icon(
                AppIcons.arrowBack, "返回", Modifier.size(20.dp).clickable { haptic(HapticKind.TAP); onBack() }, tint = AppC.textMuted,
            )
        }
        Spacer(Modifier.width(8.dp))
        OobeProgressBar(filled, Modifier.weight(1f), steps)
    }
}

/** 设置内选择行：右侧显示当前选中项，点开后从 options 中挑选。 */
@Composable
fun ChoiceRow(label: String, options: List<Pair<String, Int>>, selected: Int, itemWidth: Dp = 96.dp, onPick: (Int) -> Unit) {
    // Only the menu's open state lives here; the selected value is owned by the caller and arrives
    // through selected.
    var expanded by remember { mutableStateOf(false) }
    // Shows the name of the first option whose value equals selected; when none matches, the text
    // is empty and only the arrow remains.
    val current = options.firstOrNull { it.second == selected }?.first ?: ""
    // BoxWithConstraints exposes the row's maxWidth so the menu width can be capped below.
    BoxWithConstraints(Modifier.fillMaxWidth().height(52.dp)) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = AppC.textSecondary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Box {
                Row(
                    Modifier.clickableNoRipple { expanded = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(current, color = AppC.textFaint, fontSize = 13.sp)
                    Icon(AppIcons.keyboardArrowDown, null, Modifier.size(20.dp), tint = AppC.textFaint2)
                }
                // Menu width is the smaller of itemWidth and the row width, e.g. a 80dp row with
                // the default 96dp gives an 80dp menu.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.width(minOf(itemWidth, this@BoxWithConstraints.maxWidth)),
                ) {
                    // Every option whose value equals selected is highlighted; picking one closes
                    // the menu first, then calls onPick, even when the value is already selected.
                    options.forEach { (name, value) ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    name,
                                    color = if (value == selected) AppC.accentFill else AppC.textPrimary,
                                    fontSize = 13.sp,
                                )
                            },
                            onClick = {
                                expanded = false
                                onPick(value)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * 折叠分组：标题行（label + 可选 detail + 旋转 chevron）点击切换展开，
 * 展开时在分隔线下方显示 content。标题行高 52dp，同 ToggleRow / EntryRow。
 */
@Composable
fun ExpandSection(
    label: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    detail: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    // The chevron angle animates between 0 and 180 degrees over 180ms, and reading chev.value in
    // the Icon keeps the rotation following expanded.
    val chev = animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(180), label = "expandArrow",
    )
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clickableNoRipple { onToggle() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = AppC.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (detail.isNotEmpty()) {
                Text(detail, color = AppC.textFaint, fontSize = 13.sp)
                Spacer(Modifier.size(6.dp))
            }
            Icon(
                AppIcons.keyboardArrowDown, null,
                modifier = Modifier.size(20.dp).rotate(chev.value),
                tint = AppC.textFaint2,
            )
        }
        // Expanding grows from the top over 200ms while fading in; collapsing uses the default
        // shrink and fade specs, so the two directions can differ in timing.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(tween(200), expandFrom = Alignment.Top) + fadeIn(tween(200)),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The divider sits inside the animated column, so it appears and disappears together
            // with the content instead of staying under a collapsed header.
            Column(Modifier.fillMaxWidth()) {
                ThinDivider()
                content()
            }
        }
    }
}

/** 分组卡片：默认形态的 PmCard。 */
@Composable
fun PmGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Uses every PmCard default, so groups share CardShape, AppC.card and flat elevation.
    PmCard(modifier = modifier, content = content)
}

/**
 * Selectable panel; tapping always calls onClick, even when already selected, so the caller
 * decides whether that changes anything.
 */
@Composable
fun ChoicePanel(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When selected, the border uses the same color as the fill, so the outline blends in;
    // otherwise cardTint and cardBorder draw a visible edge.
    Column(
        modifier
            .clip(CardShape)
            .background(
                if (selected) AppC.accentFill else AppC.cardTint,
                CardShape,
            )
            .border(
                width = 1.dp,
                color = if (selected) AppC.accentFill else AppC.cardBorder,
                shape = CardShape,
            )
            .clickableNoRipple { onClick() }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** 主文字颜色 — 选中态用 readableOn 保证在 accentFill 底上可读。 */
@Composable
fun choiceFg(selected: Boolean): Color =
    if (selected) readableOn(AppC.accentFill) else AppC.textPrimary

/** 副文字颜色 — 选中态为 readableOn 降透明度，跟主前景区分。 */
@Composable
fun choiceDim(selected: Boolean): Color =
    if (selected) {
        // Derived from the same readableOn color as choiceFg at 78% alpha, so secondary text keeps
        // the primary hue on the selected fill.
        readableOn(AppC.accentFill).copy(alpha = 0.78f)
    } else {
        AppC.textMuted
    }

/**
 * 快捷动作列表 sheet（基于 ModalBottomSheet）。
 *
 * 点击任一动作先执行其回调，再调用 [onDismiss] 关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickActionsSheet(actions: List<QuickAction>, onDismiss: () -> Unit) {
    // Called with the same onDismiss that the sheet receives, before the sheet is composed.
    TrackModalLayer(onDismiss)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = AppC.card,
        contentColor = AppC.textPrimary,
        dragHandle = { BottomSheetDefaults.DragHandle(color = AppC.hairline) },
    ) {
        Column(Modifier.padding(bottom = 12.dp)) {
            // Each action becomes one 52dp row; danger actions use the SUCCESS haptic kind and all
            // others TAP.
            actions.forEach { a ->
                val hk = if (a.danger) HapticKind.SUCCESS else HapticKind.TAP
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clickableNoRipple(kind = hk) {
                            // The action's callback runs first and onDismiss second, so the action
                            // runs while the sheet is still composed.
                            a.onClick()
                            onDismiss()
                        }
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null icon drops both the icon and its 16dp spacer, so the label starts
                    // right at the 20dp padding.
                    a.icon?.let { ic ->
                        Icon(
                            ic, null,
                            modifier = Modifier.size(20.dp),
                            tint = if (a.danger) AppC.danger else AppC.textSecondary,
                        )
                        Spacer(Modifier.width(16.dp))
                    }
                    Text(
                        a.label,
                        color = if (a.danger) AppC.danger else AppC.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/** [PmInfo] 的语气：普通提示或警示。 */
enum class PmInfoTone { Info, Warn }

/** 说明/警示文字框：普通语气用提示底色，Warn 用警示底色（同 [TipBar]）。 */
@Composable
fun PmInfo(text: String, tone: PmInfoTone = PmInfoTone.Info) {
    // The padding here is applied before TipBar's fillMaxWidth, so the box spans the width minus
    // 12dp margins on each side.
    TipBar(text, warn = tone == PmInfoTone.Warn, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
}

/** 分组卡片内的一段：内容纵向排列，四周留白。 */
@Composable
fun PmSection(content: @Composable () -> Unit) {
    // Wraps content in a full-width column with 16dp side and 10dp vertical padding, so sections
    // inside a PmGroup line up.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) { content() }
}
