package com.solvevel.shared.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/** 全局图标集（Material 图标）。 */
object AppIcons {
    val add: ImageVector get() = Icons.Filled.Add
    val arrowBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val backspace: ImageVector get() = Icons.AutoMirrored.Filled.Backspace
    val check: ImageVector get() = Icons.Filled.Check
    val close: ImageVector get() = Icons.Filled.Close
    val contentCopy: ImageVector get() = Icons.Filled.ContentCopy
    val delete: ImageVector get() = Icons.Filled.Delete
    val edit: ImageVector get() = Icons.Filled.Edit
    val fingerprint: ImageVector get() = Icons.Filled.Fingerprint
    val keyboardArrowDown: ImageVector get() = Icons.Filled.KeyboardArrowDown
    val keyboardArrowRight: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val person: ImageVector get() = Icons.Filled.Person
    val search: ImageVector get() = Icons.Filled.Search
    val undo: ImageVector get() = Icons.AutoMirrored.Filled.Undo
    val visibility: ImageVector get() = Icons.Filled.Visibility
    val visibilityOff: ImageVector get() = Icons.Filled.VisibilityOff
}
