/*
 * Provides Compose input widgets with a shared look: a rounded text field, a secret-entry variant
 * with a show/hide toggle, a small field label, a password strength bar and a pill-shaped search
 * bar. Every field is controlled: the caller owns the text and receives each edit through
 * onValueChange. Focus is kept as local remembered state that drives the border color or the
 * placeholder's visibility. SecretField only configures PmField, and the search bar uses the
 * noRippleClickable modifier defined here to forward taps on its pill to the inner text field
 * through a FocusRequester.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.crypto.passwordStrength
import com.solvevel.shared.crypto.Strength
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.HapticKind
import com.solvevel.shared.design.appFontFamily
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.design.haptic

/** 各字段类型对应的软键盘类型。 */
fun FieldKind.keyboardType(): KeyboardType = when (this) {
    // RAW gets the same text keyboard as TEXT; the two differ only in PmField, where sentence
    // capitalization and autocorrect are switched on for TEXT alone.
    FieldKind.TEXT -> KeyboardType.Text
    FieldKind.RAW -> KeyboardType.Text
    FieldKind.SECRET -> KeyboardType.Password
    FieldKind.DIGITS -> KeyboardType.Number
}

/** 密钥类字段在未露明时以掩码显示。 */
fun FieldKind.masked(visible: Boolean = false): Boolean = this == FieldKind.SECRET && !visible

/**
 * 统一样式的输入框：灰底圆角、聚焦时描边高亮；支持占位符、掩码/分组显示与右侧尾部内容。
 */
@Composable
fun PmField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    kind: FieldKind = FieldKind.TEXT,
    /** 密钥类是否露明（密码同理）。 */
    visible: Boolean = false,
    /** 是否单行输入。 */
    singleLine: Boolean = true,
    onDone: (() -> Unit)? = null,
    /** 按回车跳到下一字段。 */
    next: Boolean = false,
    /** 按每4位分组显示（[Group4Transformation]）；存值保持原样。 */
    grouped: Boolean = false,
    modifier: Modifier = Modifier,
    /** 输入框右缘的尾部内容（如密码的显示/隐藏按钮）。 */
    trailing: (@Composable () -> Unit)? = null,
) {
    // Needed so the Next IME action can move focus to the field below this one.
    val focusManager = LocalFocusManager.current
    // Set from onFocusChanged and read only to choose the border color, accentFill while focused
    // and divider otherwise.
    var focused by remember { mutableStateOf(false) }
    // Next takes precedence over Done: with next = true and a non-null onDone, the keyboard shows
    // Next, so onDone is never triggered from the keyboard.
    val imeAction = when {
        next -> ImeAction.Next
        onDone != null -> ImeAction.Done
        else -> ImeAction.Default
    }
    // The outer Box lets the trailing content overlay the field's right edge instead of taking its
    // own slot in a row.
    Box(modifier = Modifier.fillMaxWidth()) {
        // End padding grows from 14dp to 46dp when trailing is present, so the text stops short of
        // the overlay; in SecretField that overlay is a 38dp button inset 6dp, 44dp in total.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(8.dp))
                .background(AppC.chipGray)
                .border(1.dp, if (focused) AppC.accentFill else AppC.divider, RoundedCornerShape(8.dp))
                .padding(start = 14.dp, top = 12.dp, end = if (trailing != null) 46.dp else 14.dp, bottom = 12.dp),
            singleLine = singleLine,
            textStyle = TextStyle(color = AppC.textPrimary, fontSize = 15.sp, fontFamily = appFontFamily),
            cursorBrush = SolidColor(AppC.accentFill),
            visualTransformation = when {
                // Masking is checked first: a hidden secret with grouped = true shows dots, and
                // the four-digit grouping applies only once visible is true or the kind is not
                // SECRET.
                kind.masked(visible) -> PasswordVisualTransformation()
                grouped -> Group4Transformation
                else -> VisualTransformation.None
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = kind.keyboardType(),
                capitalization = if (kind == FieldKind.TEXT) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
                autoCorrect = kind == FieldKind.TEXT,
                imeAction = imeAction,
            ),
            keyboardActions = KeyboardActions(
                onDone = { onDone?.invoke() },
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under the inner text only while the stored value is
                    // empty, so it disappears with the first character whether or not the field
                    // has focus.
                    if (value.isEmpty()) Text(placeholder, color = AppC.textHint, fontSize = 15.sp)
                    inner()
                }
            },
        )
        // Drawn after the field inside the same Box, so it sits on top of the field's padded right
        // edge.
        if (trailing != null) {
            Box(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp),
                content = { trailing() },
            )
        }
    }
}

/** 密钥字段 + 尾部显示/隐藏按钮。 */
@Composable
fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    visible: Boolean,
    onToggleVisible: () -> Unit,
    onDone: (() -> Unit)? = null,
    /** 多字段串联填写时回车跳下一个。 */
    next: Boolean = false,
) {
    // Visibility is owned by the caller: the icon reflects visible and a tap only calls
    // onToggleVisible, so the mask changes only after the caller flips its state.
    PmField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        kind = FieldKind.SECRET,
        visible = visible,
        onDone = onDone,
        next = next,
        trailing = {
            Box(
                modifier = Modifier.size(38.dp).clickableNoRipple { onToggleVisible() },
                contentAlignment = Alignment.Center,
            ) {
                // The icon shows the action a tap would take: visibilityOff while the text is
                // shown, visibility while it is masked.
                Icon(
                    imageVector = if (visible) AppIcons.visibilityOff else AppIcons.visibility,
                    contentDescription = if (visible) "隐藏密码" else "显示密码",
                    tint = AppC.textMuted,
                    modifier = Modifier.size(26.dp),
                )
            }
        },
    )
}

/** 字段上方的小标注。 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    // The 12dp top padding separates the label from the field above it, and the 6dp bottom padding
    // separates it from its own field.
    Text(
        text,
        color = AppC.textFaint,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = modifier.padding(start = 2.dp, top = 12.dp, bottom = 6.dp),
    )
}

@Composable
fun StrengthBar(password: String, modifier: Modifier = Modifier) {
    if (password.isEmpty()) return // 空口令不显示强度条
    // Keyed on the password, so the grade is recomputed only when the text changes, not on every
    // recomposition.
    val strength = remember(password) { passwordStrength(password) }
    // Each grade maps to a fill fraction, color and label; for example FAIR fills half of the
    // track in orange and labels it 一般.
    val (ratio, color, label) = when (strength) {
        Strength.WEAK -> Triple(0.25f, AppC.danger, "弱")
        Strength.FAIR -> Triple(0.5f, AppC.orange, "一般")
        Strength.GOOD -> Triple(0.75f, AppC.amber, "良好")
        Strength.STRONG -> Triple(1f, AppC.success, "强")
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .height(4.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(2.dp))
                .background(AppC.divider),
        ) {
            // The colored Box fills the ratio share of the gray 4dp track; both use the same 2dp
            // corner clip, so the fill ends rounded like the track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(ratio)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(color),
            )
        }
        Spacer(Modifier.height(4.dp))
        Text("强度：$label", color = color, fontSize = 11.sp)
    }
}

/** 无水波纹的点击，点击区域裁成圆形。 */
@Composable
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    this.then(Modifier.clip(CircleShape))
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        )

/**
 * The clear icon appears whenever there is text, while the trailing action group appears only when
 * collapsibleTrailing is true and the bar is focused or non-empty.
 */
@Composable
fun PmSearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    /** 右侧动作项整组折叠：仅搜索激活（聚焦 / 有关键字）时展开，失焦、清空后收起。 */
    collapsibleTrailing: Boolean = false,
    onSearch: () -> Unit = {},
) {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() } // 点空白区域也能激活搜索框
    val focusManager = LocalFocusManager.current
    // May be null; the search action calls it through a safe call, so the bar still works when no
    // controller is available.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Children run left to right: the pill, then the optional clear icon, then the animated
    // trailing group, which expands from its end edge over 200ms, shrinks over 180ms and fades
    // faster than it resizes.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // focused reads hasFocus on the whole pill, so it stays true while the inner text field
        // holds focus; tapping anywhere on the pill requests focus for that text field.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .onFocusChanged { focused = it.hasFocus }
                .clip(RoundedCornerShape(50))
                .background(AppC.card)
                .noRippleClickable { requester.requestFocus() }
                .padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.search, contentDescription = null, tint = AppC.textSecondary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The Search IME action only hides the keyboard; it neither clears focus nor calls
                // onSearch, which is handed to the trailing content instead.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    singleLine = true,
                    textStyle = TextStyle(color = AppC.textPrimary, fontSize = 14.sp, fontFamily = appFontFamily),
                    cursorBrush = SolidColor(AppC.accentFill),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboardController?.hide()
                    }),
                    modifier = Modifier.fillMaxWidth().focusRequester(requester),
                )
                // Unlike PmField, focus also hides the placeholder here, so an empty focused bar
                // shows only the cursor.
                if (value.isEmpty() && !focused) {
                    // 未聚焦且无输入时显示占位符
                    Text(placeholder, color = AppC.placeholder, fontSize = 14.sp, maxLines = 1)
                }
            }
        }
        // Clearing plays a tap haptic and then reports an empty string; focus is untouched, so the
        // trailing group stays expanded while the bar remains focused.
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Icon(
                AppIcons.close,
                contentDescription = "清除搜索",
                tint = AppC.textSecondary,
                modifier = Modifier
                    .size(16.dp)
                    .noRippleClickable { haptic(HapticKind.TAP); onValueChange("") },
            )
        }
        // 右侧动作项仅在可折叠且搜索激活时展开
        AnimatedVisibility(
            visible = collapsibleTrailing && (focused || value.isNotEmpty()),
            enter = fadeIn(tween(140)) + expandHorizontally(tween(200), Alignment.End),
            exit = fadeOut(tween(100)) + shrinkHorizontally(tween(180), Alignment.End),
            content = PmSearchBarCancelContent(onValueChange, focusManager, keyboardController, onSearch),
        )
    }
}
