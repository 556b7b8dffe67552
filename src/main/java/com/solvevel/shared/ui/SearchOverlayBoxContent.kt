/*
 * Draws the search overlay's top bar inside a BoxWithConstraints: a rounded search field with a
 * cancel label to its right. SearchOverlayBox packs its arguments into a SearchOverlayBoxContent,
 * wrapping enter in rememberUpdatedState, and calls Content in the caller's scope. Content works
 * out the field width from maxWidth and enter, then places the cancel label using that same width,
 * so the two move together as enter goes from 0 to 1. The text lives in Nav.searchQuery: typing
 * and the clear icon write to it, while what is shown comes only from the query parameter.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.appFontFamily
import com.solvevel.shared.design.clickableNoRipple

/**
 * Holds one call's arguments; a new instance is built on every SearchOverlayBox call, and enter is
 * read through enter.value while Content is composing.
 */
private class SearchOverlayBoxContent(
    private val enter: State<Float>,
    private val query: String,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusRequester,
    private val tokenDomain: Boolean,
) {
    /**
     * Declared as a BoxWithConstraintsScope extension so it can read maxWidth; the row and the
     * cancel box are both children of that box and are placed by explicit offsets.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The search field shrinks by up to 64dp as the cancel button slides in.
        val searchWidth: Dp = maxWidth - 32.dp - 64.dp * enter.value
        // Example: with maxWidth 360dp and enter 0.5, the width is 360 - 32 - 32 = 296dp; the row
        // starts 16dp in, so it ends at 312dp.
        Row(
            modifier = Modifier
                .offset(x = 16.dp)
                .width(searchWidth)
                .height(38.dp)
                .clip(CircleShape)
                .background(AppC.card)
                .padding(start = 12.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = AppIcons.search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AppC.textSecondary,
            )
            Spacer(Modifier.width(8.dp))
            // Takes the width left between the search icon and the optional clear icon; the
            // placeholder is drawn over the field in this same box, aligned to the start.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The field keeps no text of its own: edits go to Nav.searchQuery and appear
                // only once a new query is passed in. The Search key only hides the keyboard, and
                // does nothing when keyboard is null.
                BasicTextField(
                    value = query,
                    onValueChange = { Nav.searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                    textStyle = TextStyle(
                        color = AppC.textPrimary,
                        fontSize = 15.sp,
                        fontFamily = appFontFamily,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(AppC.accentFill),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(
                        onSearch = {
                            keyboard?.hide()
                        },
                    ),
                )
                // Shown only while query is empty; its wording depends on tokenDomain.
                if (query.isEmpty()) {
                    Text(
                        text = if (tokenDomain) "搜索动态令牌" else "搜索密码库",
                        color = AppC.placeholder,
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                }
            }
            // Clearing writes an empty string to Nav.searchQuery; the icon goes away once an empty
            // query is passed back in.
            if (query.isNotEmpty()) {
                Icon(
                    imageVector = AppIcons.close,
                    contentDescription = "清除搜索",
                    modifier = Modifier
                        .size(16.dp)
                        .clickableNoRipple { Nav.searchQuery = "" },
                    tint = AppC.textSecondary,
                )
            }
        }
        // The label starts 12dp past the field's end, which is 324dp in the 360dp example; at
        // enter 0 that is maxWidth + 12dp, beyond the right edge, and at enter 1 it is maxWidth -
        // 68dp.
        Box(
            modifier = Modifier
                .offset(x = 16.dp + searchWidth + 12.dp, y = 0.dp)
                .height(38.dp)
                .clickableNoRipple { closeSearch() }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "取消",
                color = AppC.accent,
                fontSize = 15.sp,
            )
        }
    }
}

/** 搜索层的搜索框：[enter] 从 0 到 1 时搜索框收窄、取消按钮滑入。 */
@Composable
internal fun BoxWithConstraintsScope.SearchOverlayBox(
    enter: Float,
    query: String,
    request: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    tokenDomain: Boolean,
) = with(SearchOverlayBoxContent(rememberUpdatedState(enter), query, request, focusRequester, tokenDomain)) { Content() }
