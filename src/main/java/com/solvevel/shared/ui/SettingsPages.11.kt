package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.state.SettingsStore

/**
 * Pages listed here handle their own scrolling, and the host then adds no padding, spacers or
 * scrollbar around them.
 */
private val SELF_SCROLL_PAGES = setOf("migrate")

/** 二级页宿主：GlassScaffold（非宽屏时带最小 TopBar），标题取 pageTitleOf，为空时用当前 tab 标题。
 *  自滚页（SELF_SCROLL_PAGES）内部已带滚动，跳过外层滚动盒避免双滚动。 */
@Composable
fun SettingsPageHost(s: String = Nav.page) {
    // Any id not matched below falls through to JsPageScreen(s), so a mistyped page id opens a JS
    // page instead of failing.
    val body: @Composable () -> Unit = when (s) {
            "settings" -> {
                { SettingsScreen() }
            }

            "account" -> {
                { AccountScreen() }
            }

            "security" -> {
                { SecurityScreen() }
            }

            "syncset" -> {
                { SyncSetScreen() }
            }

            "migrate" -> {
                { MigrateScreen() }
            }

            "importexport" -> {
                { ImportExportScreen() }
            }

            "importconflicts" -> {
                { ImportConflictScreen() }
            }

            "webdav" -> {
                { WebDavScreen() }
            }

            "trash" -> {
                { TrashScreen() }
            }

            "trashp" -> {
                { TrashBrowseScreen() }
            }

            "multiaccount" -> {
                { MultiAccountScreen() }
            }

            "accountusers" -> {
                { AccountUsersScreen() }
            }

            "haptic" -> {
                { HapticSettingsScreen() }
            }

            "history" -> {
                { HistoryScreen() }
            }

            "appearance" -> {
                { AppearanceScreen() }
            }

            else -> {
                { JsPageScreen(s) }
            }
        }
    val title = pageTitleOf(s).ifBlank { tabTitleOf(Nav.tab) }
    // Wide layouts pass no top bar, so the computed title is not shown by this host there.
    val bar: (@Composable () -> Unit)? = if (LayoutFlags.wide.value) null else ({ GlassTopBar { SettingsPageHostTopBar(title) } })
    GlassScaffold(topBar = bar, content = {
        if (s in SELF_SCROLL_PAGES) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { body() }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // One state drives both the column and the scrollbar, so the thumb tracks the
                // content.
                val scroll = rememberScrollState()
                Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Spacer(Modifier.height(contentTopSpace(0.dp))); body(); Spacer(Modifier.height((28.dp + glassNavBarSpace()))) }
                // The scrollbar's top and bottom padding mirror the column's leading and trailing
                // spacers; change them together or the track misaligns with the content.
                VerticalScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = contentTopSpace(0.dp), end = 2.dp, bottom = (28.dp + glassNavBarSpace())))
            }
        }
    })
}

/**
 * The mode is persisted and then applied to AppC; the Int goes to both unchecked.
 */
internal fun setThemeMode(v: Int) { SettingsStore.update { it.setThemeMode(v) }; AppC.setMode(v) }
