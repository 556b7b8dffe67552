/*
 * Draws the search bar: a rounded input pill that narrows as the enter value grows, next to a
 * Cancel button. Typing and the clear icon write straight to Nav.searchQuery, and the caller
 * passes the current value back in as query, so the field always shows what it is given. The IME
 * search key only hides the keyboard, so the search stays open until Cancel calls closeSearch. The
 * caller's FocusRequester is attached to the field so it can focus it.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.appFontFamily
import com.solvevel.shared.design.clickableNoRipple

// 搜索框内容


@Composable
internal fun BoxWithConstraintsScope.SearchBox(
    enter: State<Float>,
    query: String,
    keyboard: SoftwareKeyboardController?,
    focus: FocusRequester,
    tokenDomain: Boolean
) {
    // The enter value scales the shrink: at 0 the pill spans maxWidth, at 1 it is 56dp narrower
    // (360dp becomes 304dp), and 0.5 gives 332dp.
    val width = maxWidth - 56.dp * enter.value
    Row(Modifier.height(38.dp), verticalAlignment = Alignment.CenterVertically) {
        // The pill's width is fixed, so its own contents share only this width and the weighted
        // box inside takes what the icon, spacer and clear icon leave.
        Row(Modifier.width(width).fillMaxHeight()
            .clip(CircleShape).background(AppC.card).padding(start = 12.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.search, null, tint = AppC.textSecondary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The field keeps no text of its own: each edit goes to Nav.searchQuery and only
                // shows up once the caller recomposes with the new query.
                BasicTextField(query, { Nav.searchQuery = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = TextStyle(color = AppC.textPrimary, fontSize = 15.sp, fontFamily = appFontFamily),
                    singleLine = true, cursorBrush = SolidColor(AppC.accentFill),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }) // 回车收键盘但保持搜索态
                )
                // The placeholder sits over the empty field in the same box, and its wording
                // depends on tokenDomain.
                if (query.isEmpty()) Text(if (tokenDomain) "搜索动态令牌" else "搜索密码库",
                    color = AppC.placeholder, fontSize = 14.sp, maxLines = 1)
            }
            // The clear icon appears only while there is text and resets Nav.searchQuery to an
            // empty string.
            if (query.isNotEmpty()) Icon(AppIcons.close, "清除搜索", tint = AppC.textSecondary,
                modifier = Modifier.size(16.dp).clickableNoRipple { Nav.searchQuery = "" })
        }
        // At enter 1 this spacer takes the 6dp left over from the 56dp freed beside the 50dp
        // Cancel box.
        Spacer(Modifier.weight(1f))
        // The whole 50dp by 38dp box is the tap target, so taps are not limited to the word
        // itself.
        Box(Modifier.width(50.dp).height(38.dp).clickableNoRipple { closeSearch() },
            contentAlignment = Alignment.CenterEnd) {
            Text("取消", color = AppC.accent, fontSize = 15.sp)
        }
    }
}
