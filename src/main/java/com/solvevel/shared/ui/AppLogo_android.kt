/*
 * Draws the app logo from the bundled app_logo drawable; the caller's modifier sets its size and
 * the content scale sets how it fits, and it has no accessibility description.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.solvevel.shared.R

/**
 * App 品牌 Logo。用 res/drawable 里的 app_logo 位图渲染。
 */
@Composable
fun AppLogo(modifier: Modifier, scale: ContentScale) {
    Image(
        painter = painterResource(R.drawable.app_logo),
        contentDescription = null,
        modifier = modifier,
        contentScale = scale
    )
}
