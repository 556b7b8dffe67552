package com.solvevel.shared.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.vault.VaultItem

/**
 * Single navigation state shared by every page:
 *  - tab 0 = Passwords, 1 = Tokens.
 *  - detailId = the open platform.
 *  - page + crumbs = sub-page drill.
 * goBack() pops exactly one level per call.
 */
object Nav {
  var tab by mutableStateOf(0)
  var detailId by mutableStateOf<String?>(null)
  var editItem by mutableStateOf<VaultItem?>(null)   // non-null ⇒ editor open
  /**
   * Reset together with editItem by every path that closes the editor.
   */
  var editingNew by mutableStateOf(false)
  // Direction of the most recent navigation (push = forward, back = back).
  // Set by the mutators; SIDEBAR = plain jump/tab.
  var cause = NavCause.PUSH; private set
  var page by mutableStateOf("")                     // current sub-page
  val crumbs = mutableStateListOf<String>()          // nested back-stack
  var searchOpen by mutableStateOf(false)
  var searchQuery by mutableStateOf("")
  var searchTokenDomain by mutableStateOf(false)
  var searchLayerUp by mutableStateOf(false)
  var searchBarTopPx by mutableStateOf(0f)   // screen y of the search bar
  var pendingFocusAccountId by mutableStateOf<String?>(null)

  var revealPlatformId by mutableStateOf<String?>(null)

  // Version-history sub-page for a card.
  var historyId by mutableStateOf<String?>(null)

  // Recycle-bin sub-page.
  var trashId by mutableStateOf<String?>(null)

  var newTarget by mutableStateOf<NewTarget?>(null)

  var sidebarCollapsed by mutableStateOf(false)   // desktop rail ↔ text nav
  // Tab whose list should scroll to top (double-tap of the current tab); -1 = none.
  var scrollTopRequest by mutableStateOf(-1)
  /**
   * App-wide back guard. Set by the owner of an open edit session to veto a
   * back while it has unsaved input; returns true if it consumed back.
   * In-app taps (openTab, close) still close edits unconditionally.
   */
  var backGuard: (() -> Boolean)? = null

  /** Open a platform's accounts detail. */
  fun openItem(id: String) { cause = NavCause.PUSH; detailId = id }
  /** Close the search layer and land on a chosen platform's detail. tokenDomain
   *  switches to the Tokens tab first. */
  fun openFromSearch(platformId: String, tokenDomain: Boolean, accountId: String?) {
    searchOpen = false; searchQuery = ""; searchLayerUp = false
    pendingFocusAccountId = accountId
    tab = if (tokenDomain) 1 else 0
    // Drops any sub-page left from the previous platform so the new detail opens at its root.
    page = ""; crumbs.clear(); cause = NavCause.PUSH
    detailId = platformId
  }

  /** Begin composing a new credential/host. */
  fun openNew() { newTarget = NewTarget.Platform(false) }
  fun openNewToken() { newTarget = NewTarget.Platform(true) }
  fun openNewAccount(parentId: String) { newTarget = NewTarget.Account(parentId) }
  /** Edit an existing record. */
  fun openEdit(item: VaultItem) { cause = NavCause.PUSH; editItem = item; editingNew = false }

  /** Push into a sub-page (cause → forward). */
  fun push(target: String) {
    cause = NavCause.PUSH
    // An empty page means no sub-page, so it is never stacked and crumbs hold only real levels.
    if (page.isNotEmpty()) crumbs += page
    page = target
  }
  /** Pop one level (crumb), or close the sub-page (cause → back). */
  fun pop() {
    cause = NavCause.BACK
    // With no crumbs left, the empty page closes the sub-page layer.
    page = if (crumbs.isNotEmpty()) crumbs.removeAt(crumbs.lastIndex) else ""
  }

  /** Full page path: each crumb level + the current page (empty page dropped). */
  fun pagePath(): List<String> = buildList {
    // Outermost level first, so index 0 is the first pushed level and lastIndex is the current
    // page.
    crumbs.forEach { add(it) }
    if (page.isNotEmpty()) add(page)
  }

  /**
   * Jump the breadcrumb bar back to an earlier level in-place: page follows the
   * tapped level; crumbs = its prefix. The back guard is consulted first, so a
   * jump cannot bypass an unsaved edit.
   */
  fun jumpTo(index: Int) {
    val path = pagePath()
    // Only earlier levels are valid; the current level or an out-of-range index is a no-op and
    // never consults the guard.
    if (index < 0 || index >= path.lastIndex) return
    // true = consumed; false = free to jump.
    if (backGuard?.invoke() == true) return
    cause = NavCause.BACK
    // path was built before crumbs.clear(), so the prefix still reads the old levels. Example:
    // path [a, b, c] with index 1 gives crumbs [a] and page b.
    crumbs.clear(); crumbs.addAll(path.subList(0, index)); page = path[index]
  }

  fun openTab(i: Int) {
    cause = NavCause.SIDEBAR   // plain sidebar jump
    tab = i; searchOpen = false; searchQuery = ""; searchLayerUp = false; page = ""; crumbs.clear()
    detailId = null; editItem = null; editingNew = false; historyId = null; trashId = null
  }

  /**
   * Tap a main-nav tab. From any layer back to the root list. Tapping the tab
   * you're already on, at its root, requests a scroll to top instead.
   */
  fun tapTab(i: Int) {
    // Root means no layer of any kind, search included; otherwise the tap unwinds everything
    // through openTab.
    if (tab == i && detailId == null && editItem == null && page.isEmpty()
        && historyId == null && trashId == null && !searchOpen) {
      // Same tab and already at its root → ask its list to scroll to top.
      if (i <= 1) scrollTopRequest = i
      return
    }
    openTab(i)
  }

  /** Close an open detail and return to the underlying layer. */
  fun close() { cause = NavCause.BACK; detailId = null; editItem = null; editingNew = false; page = ""; crumbs.clear(); historyId = null; trashId = null }
  /** Close only the editor, keeping the underlying detail. */
  fun closeEditor() { cause = NavCause.BACK; editItem = null; editingNew = false }
  /** Close a pushed sub-page, keeping the platform detail. */
  fun closePageKeepDetail() { cause = NavCause.BACK; page = ""; crumbs.clear(); historyId = null; trashId = null }

  /**
   * True while back has somewhere to go (an open layer, or off the root
   * Passwords tab). No guard lookahead.
   */
  fun canGoBack(): Boolean = editItem != null || detailId != null || page.isNotEmpty() ||
    tab != 0

  /**
   * Back = a backGuard consult + one goBackInternal pop. Returns true if the
   * guard consumed it or a level was popped.
   */
  fun goBack(): Boolean {
    // cause is set before the guard runs, so it reads BACK even when the guard consumes the press.
    cause = NavCause.BACK
    // A guard that returns true stops the pop, and back is still reported as handled.
    if (backGuard?.invoke() == true) return true
    return goBackInternal()
  }

  /** One-level pop without guard consultation. */
  private fun goBackInternal(): Boolean {
    // Innermost layer first: editor, then sub-page, then detail, then tab. Returns false only on
    // the Passwords tab with nothing open, leaving back to the caller.
    if (editItem != null) { editingNew = false; editItem = null; return true }
    if (page.isNotEmpty()) { pop(); return true }
    if (detailId != null) { detailId = null; return true }
    if (tab != 0) { tab = 0; return true }
    return false
  }
}
