/*
 * Builds the per-row content for a lazy list of search hits: the lambda takes an index, reads that
 * hit from items, and draws a clickable row plus divider, so every index passed in must be within
 * items.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.clickableNoRipple

// 每条结果 = 一行,左侧 title,右侧 platformName(非空时显示),下方一条分隔线。
fun SearchOverlayItemContent(
    items: List<SearchHit>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val hit = items[index]
    Column {
        // A fixed 56dp height keeps every row the same size; padding comes after
        // clickableNoRipple, so the tap area covers the padding too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clickableNoRipple { onSearchHitClick(hit) }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title only the space left after the platform name, so a long
            // title ends in an ellipsis instead of pushing the name out.
            Text(
                text = hit.title,
                modifier = Modifier.weight(1f),
                color = AppC.textBody,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty platformName draws neither the text nor its 10dp gap, so the title runs to
            // the row's end.
            if (hit.platformName.isNotEmpty()) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = hit.platformName,
                    color = AppC.textFaint,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        ThinDivider(modifier = Modifier.padding(horizontal = 6.dp))
    }
}
