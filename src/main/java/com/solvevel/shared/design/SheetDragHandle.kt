package com.solvevel.shared.design

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

// Grab handle for bottom sheets, tinted with the divider color.
@OptIn(ExperimentalMaterial3Api::class)
internal val SheetDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = AppC.divider)
}
