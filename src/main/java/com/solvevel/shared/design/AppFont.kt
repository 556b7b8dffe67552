package com.solvevel.shared.design

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.solvevel.shared.R

/** App 字体（关于页写作 MiSans），res/font/misans.ttf；缺字的中文由系统字体回退。 */
val appFontFamily: FontFamily = FontFamily(Font(R.font.misans))
