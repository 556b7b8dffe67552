/*
 * Shows a search layer over the vault's live entries, driven by shared flags on Nav. The entry bar
 * records its window position, hides itself while the layer is up, and opens search by setting the
 * query, the domain and the open flags. SearchOverlayHost keeps an overlay mounted from the moment
 * searchOpen turns true until that overlay's exit animation finishes and calls onCollapsed. Each
 * overlay animates in, focuses its box, shows the keyboard and lists hits from searchHits. Tapping
 * a hit calls closeSearch before navigating, and that close flag is what starts the exit
 * animation.
 */
package com.solvevel.shared.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.AppIcons
import com.solvevel.shared.design.ThinDivider
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.state.AppState
import com.solvevel.shared.vault.ItemKind
import com.solvevel.shared.vault.VaultItem
import com.solvevel.shared.vault.isToken
import kotlinx.coroutines.delay

const val SEARCH_MS = 240

private const val VEIL_DOWN_MS = 120   // 退场：黑幕淡出时长
/**
 * The hold and the fade add up to 120 + 120 = 240 ms, the same as SEARCH_MS, so on exit the veil
 * reaches 0 at about the time the search box finishes sliding back.
 */
private const val VEIL_HOLD_MS = 120   // 退场：黑幕淡出前的保持时长
private const val VEIL_OUT_MS = 110    // 入场：黑幕铺满时长

/**
 * Either the tokenHost flag or isToken() puts an item in the token domain; searchHits keeps only
 * top-level entries whose result equals the requested domain.
 */
private fun VaultItem.inTokenDomain(): Boolean = tokenHost || isToken()

// 在当前域（普通/令牌）内按标题、用户名、网址搜索；子条目的命中挂在其父条目下
private fun searchHits(raw: String, tokenDomain: Boolean): List<SearchHit> {
    // Matching is a case-insensitive substring test on title, username and url, so " Mail " and
    // "mail" give the same hits. A blank query returns an empty list without reading the vault.
    val q = raw.trim().lowercase()
    if (q.isEmpty()) return emptyList()
    val entries = AppState.vault.live()
        .filter { it.kind == ItemKind.ENTRY }
    // An entry counts as top-level when it has no parentId or its parent is not a live ENTRY, so
    // entries with a missing parent still show up at top level.
    val parents = entries.map { it.id }.toHashSet()
    // 顶层条目：没有父条目，或父条目不在库中
    val domain = entries
        .filter { it.parentId == null || it.parentId !in parents }
        .filter { it.inTokenDomain() == tokenDomain }
    val hits = ArrayList<SearchHit>()
    // Hits come out in top-level sortKey order, and each entry's matching children follow it
    // directly, also in sortKey order.
    for (e in domain.sortedBy { it.sortKey }) {
        val shown = e.title.ifBlank { "（未命名）" }
        if (e.title.lowercase().contains(q) || e.username.lowercase().contains(q) ||
            e.url.lowercase().contains(q))
            // A parent hit carries a null child id, so list keys and navigation fall back to the
            // parent id.
            hits.add(SearchHit(e.id, shown, tokenDomain, null))
        // Only direct children of a top-level entry are searched, and they take the parent's
        // domain instead of having their own checked. Example: for the query "mail", a parent
        // titled "Mail" and a child whose url contains "mail" give two hits, and the second
        // carries the parent's id, the child's id and the parent's shown title.
        for (c in entries.filter { it.parentId == e.id }.sortedBy { it.sortKey }) {
            if (c.title.lowercase().contains(q) || c.username.lowercase().contains(q) ||
                c.url.lowercase().contains(q)) {
                // 子条目命中：显示其用户名（或标题），并带上子条目 id 与父条目标题
                hits.add(SearchHit(e.id, c.username.ifBlank { c.title.ifBlank { "（未命名）" } },
                    tokenDomain, c.id, shown))
            }
        }
    }
    return hits
}

// 关闭搜索并清空查询
internal fun closeSearch() {
    // searchLayerUp is left as it is; the overlay clears it through onCollapsed once its exit
    // animation has landed.
    Nav.searchOpen = false
    Nav.searchQuery = ""
}

// 入口搜索条：点击打开搜索层，并记录自身在窗口中的顶部位置供搜索层对齐
@Composable
fun SearchEntryBar(text: String, tokenDomain: Boolean, modifier: Modifier = Modifier) {
    // While the layer is up, the bar is drawn at alpha 0 so the overlay's search box can take its
    // place. The y position it reports lets the overlay start the box from the bar's spot.
    Row(modifier.fillMaxWidth().height(38.dp).clip(CircleShape)
        .background(AppC.card)
        .onGloballyPositioned {
            val y = it.positionInWindow().y
            // The position is written only when it changes, so layout passes don't keep rewriting
            // the same state.
            if (Nav.searchBarTopPx != y) Nav.searchBarTopPx = y
        }
        .graphicsLayer { alpha = if (Nav.searchLayerUp) 0f else 1f }
        .clickableNoRipple {
            // The guard ignores taps while a layer is still up, including during an exit
            // animation. The query is cleared and the domain set before the layer opens.
            if (!Nav.searchLayerUp) {
                Nav.searchQuery = ""
                Nav.searchTokenDomain = tokenDomain
                Nav.searchOpen = true
                // Setting this here hides the bar in the same frame, before the host's effect
                // runs.
                Nav.searchLayerUp = true
            }
        }
        .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(AppIcons.search, null, Modifier.size(18.dp), tint = AppC.textSecondary)
        Spacer(Modifier.width(8.dp))
        Text(text, color = AppC.placeholder, fontSize = 14.sp, maxLines = 1)
    }
}

// simple 为真时使用设置页的简单搜索层，否则使用全局搜索层
@Composable
fun SearchOverlayHost(progress: () -> Float = { 1f }, simple: Boolean = false) {
    // keep：搜索关闭后仍保持挂载，直到退场动画收尾
    var keep by remember { mutableStateOf(false) }
    // keep stays true after searchOpen turns false, so the overlay remains mounted long enough to
    // play its exit. Opens that don't come from the entry bar also raise searchLayerUp here.
    LaunchedEffect(Nav.searchOpen) { if (Nav.searchOpen) { Nav.searchLayerUp = true; keep = true } }
    // Clearing the flag when the host leaves composition keeps the entry bar from staying
    // invisible.
    DisposableEffect(Unit) { onDispose { Nav.searchLayerUp = false } }
    if (Nav.searchOpen || keep) {
        // onCollapsed is the only place keep is reset, so the overlay unmounts only after it calls
        // back.
        val onCollapsed = { Nav.searchLayerUp = false; keep = false }
        if (simple) SimpleSearchOverlay(onCollapsed)
        else GlobalSearchOverlay(onCollapsed, progress)
    }
}

/**
 * Full-screen overlay with a solid background that places its box at the measured bar top. It uses
 * one 260 ms eased animation and a faster fade for the hits.
 */
@Composable
private fun SimpleSearchOverlay(onCollapsed: () -> Unit) {
    var entered by remember { mutableStateOf(false) }
    // landed：退场动画回到 0 后置真
    var landed by remember { mutableStateOf(false) }
    val request = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Runs once per mount: the enter animation starts, focus is requested 40 ms later, and the
    // keyboard is shown 50 ms after that if a controller exists.
    LaunchedEffect(Unit) { entered = true; delay(40); focusRequester.requestFocus(); delay(50); request?.show() }
    // A close sets entered false, which starts the exit. A reopen during the exit resets landed so
    // the pending collapse is cancelled.
    LaunchedEffect(Nav.searchOpen) { if (Nav.searchOpen) landed = false; entered = Nav.searchOpen }
    // landed turns true only when the animation settles at 0, not when it reaches 1.
    val enter by animateFloatAsState(
        if (entered) 1f else 0f, tween(
            260, easing = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)),
        label = "simpleSearch",
        finishedListener = { if (it == 0f) landed = true })
    // Focus is cleared only after the exit finishes, which also lets the keyboard go.
    LaunchedEffect(landed) { if (landed) focusManager.clearFocus() }
    // Both keys are needed, so reopening during the exit keeps searchOpen true and blocks the
    // collapse.
    LaunchedEffect(landed, Nav.searchOpen) { if (landed && !Nav.searchOpen) onCollapsed() }
    // A stored top of 0 means the bar was never measured, and the padding falls back to the
    // content top plus 2 dp.
    val barTop = with(LocalDensity.current) { Nav.searchBarTopPx.toDp() }
    val query = Nav.searchQuery
    val tokenDomain = Nav.searchTokenDomain
    // Hits are recomputed only when the query or domain changes, not when the vault changes under
    // an unchanged query.
    val hits = remember(query, tokenDomain) { searchHits(query, tokenDomain) }
    val hitsAlpha by animateFloatAsState(
        if (entered) 1f else 0f, tween(140), label = "simpleHits")
    Box(Modifier.fillMaxSize().background(AppC.bg)) {
        Column(Modifier.fillMaxSize()
            .padding(top = if (barTop > 0.dp) barTop else contentTopSpace() + 2.dp,
                bottom = glassNavBarSpace())) {
            BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                SearchOverlayBox(enter, query, request = request,
                    focusRequester = focusRequester, tokenDomain = tokenDomain)
            }
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth().weight(1f)
                .graphicsLayer { alpha = hitsAlpha }) {
                when {
                    query.isBlank() -> {}
            hits.isEmpty() -> Text("没有找到与 $query 相关的结果",
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                color = AppC.textFaint, fontSize = 13.sp)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // A child hit is keyed by its own id and a parent hit by the parent id.
                items(hits, key = { it.accountId ?: it.platformId }) { h ->
                    Column(Modifier.fillMaxWidth().clickableNoRipple { closeSearch()
                        if (h.tokenDomain) {
                            // Token-domain hits open the token's host on the Tokens tab.
                            AppState.tokenRoute = "tab"; Nav.openFromSearch(h.platformId, true, h.accountId)
                        } else {
                            // A regular hit clears any token route before it opens its entry.
                            AppState.tokenRoute = null
                            Nav.openFromSearch(h.platformId, false, h.accountId)
                        }
                    }.padding(horizontal = 22.dp, vertical = 13.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(h.title.ifBlank { "（未命名）" }, color = AppC.textPrimary,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        if (!h.platformName.isNullOrBlank())
                            Text(h.platformName, color = AppC.textFaint, fontSize = 12.sp)
                    }
                    if (h != hits.last()) pmDivider()
                }
            }
                }
            }
        }
    }
}

/**
 * Global overlay with a veil behind it whose vertical inset follows progress, and a box that
 * slides from the entry bar's position to the top.
 */
@Composable
fun GlobalSearchOverlay(onCollapsed: () -> Unit = {}, progress: () -> Float = { 1f }) {
    var entered by remember { mutableStateOf(false) }
    // landed：退场动画回到 0 后置真
    var landed by remember { mutableStateOf(false) }
    val request = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { entered = true; delay(40); focusRequester.requestFocus(); delay(50); request?.show() }
    LaunchedEffect(Nav.searchOpen) { if (Nav.searchOpen) landed = false; entered = Nav.searchOpen }
    val enter by animateFloatAsState(
        if (entered) 1f else 0f, tween(SEARCH_MS),
        label = "searchEnter",
        finishedListener = { if (it == 0f) landed = true })
    LaunchedEffect(landed) { if (landed) focusManager.clearFocus() }
    // 黑幕：入场直接铺满，退场先保持再淡出；veilDown 记录黑幕是否已淡出到 0
    val veilTarget = if (entered) 1f else 0f
    var veilDown by remember { mutableStateOf(false) }
    val veil by animateFloatAsState(
        veilTarget,
        if (veilTarget == 1f) tween(VEIL_OUT_MS)
        else tween(VEIL_DOWN_MS, delayMillis = VEIL_HOLD_MS),
        label = "searchVeil",
        finishedListener = { veilDown = it == 0f })
    LaunchedEffect(veilDown, landed, Nav.searchOpen) {
        // The collapse waits until the box has landed, search is closed and the veil is at 0.
        // Checking veil == 0f also covers a veil that was already at 0 and never reported a
        // finish.
        if (landed && !Nav.searchOpen && (veilDown || veil == 0f)) onCollapsed() }
    // With progress at 1 the veil covers the whole screen; at 0 it is inset by the full veil top
    // and bottom spaces.
    val headT = progress()
    val wide = LayoutFlags.wide.value
    val searchTop = glassTopSpace() - TOP_BAR_H
    val barTop = with(LocalDensity.current) { Nav.searchBarTopPx.toDp() }
    // 入口搜索条相对本层顶部的位置；未测得时退回内容区顶部
    val headH = (if (barTop > 0.dp) barTop else contentTopSpace() + 2.dp) - searchTop
    // The 6 dp top padding is subtracted so the box starts exactly over the bar. Continuing the
    // example, fromY is 74 dp at enter 0 and the offset is 0 at enter 1; it is clamped so it never
    // moves upward.
    val fromY = (headH - 6.dp).coerceAtLeast(0.dp)
    // The bottom padding is the navigation-bar inset, plus 12 dp on wide layouts.
    val bottomPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() +
        (if (wide) 12.dp else 0.dp)
    val query = Nav.searchQuery
    val tokenDomain = Nav.searchTokenDomain
    val hits = remember(query, tokenDomain) { searchHits(query, tokenDomain) }
    Box(Modifier.fillMaxSize()) {
        // 黑幕随 progress 向上下展开
        Box(Modifier.fillMaxSize()
            .padding(top = searchVeilTopSpace() * (1 - headT), bottom = searchVeilBottomSpace() * (1 - headT))
            .background(AppC.bg.copy(alpha = veil)))
        Column(Modifier.fillMaxSize()
            .padding(top = searchTop, bottom = bottomPad)) {
            // 入场时搜索框从入口搜索条的位置滑到顶部
            BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 6.dp)
                .offset(y = fromY * (1 - enter))
                .clipToBounds()) {
                SearchOverlayBox(enter, query, request = request,
                    focusRequester = focusRequester, tokenDomain = tokenDomain)
            }
            Spacer(Modifier.height(8.dp))
            when {
                query.isBlank() -> {}
                hits.isEmpty() -> Text("没有找到与 $query 相关的结果",
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
                    color = AppC.textFaint, fontSize = 13.sp)
                else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    items(hits, key = { it.accountId ?: it.platformId }) { h ->
                        Column(Modifier.fillMaxWidth().clickableNoRipple { closeSearch()
                            if (h.tokenDomain) {
                                AppState.tokenRoute = "tab"; Nav.openFromSearch(h.platformId, true, h.accountId)
                            } else {
                                AppState.tokenRoute = null
                                Nav.openFromSearch(h.platformId, false, h.accountId)
                            }
                        }.padding(horizontal = 22.dp, vertical = 13.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(h.title.ifBlank { "（未命名）" }, color = AppC.textPrimary,
                                fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            if (!h.platformName.isNullOrBlank())
                                Text(h.platformName, color = AppC.textFaint, fontSize = 12.sp)
                        }
                        // No divider is drawn after the last hit.
                        if (h != hits.last()) pmDivider()
                    }
                }
            }
        }
    }
}

// 结果之间的分隔线。
@Composable
private fun pmDivider() = ThinDivider()
