package com.solvevel.shared.sync

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.AppStatus
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.state.isLocalAccount
import com.solvevel.shared.storage.AccountRegistry
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Background sync. Per-channel pull interval. */
object SyncManager {

    /** Records a manual-sync failure as the current error [message]. */
    fun noteManualError(text: String) {
        phase = SyncPhase.ERROR
        message = text
        flushUiState()
    }

    var phase: SyncPhase by mutableStateOf(SyncPhase.IDLE)
        private set

    var message: String by mutableStateOf("")
        private set

    /**
     * Whether the current sync round should surface the "同步中" indicator.
     *
     * Background syncs write this `false` so they stay invisible; only
     * callers that want the indicator pass `true`.
     *
     * Default is `false` so any caller doesn't have to opt out of the
     * indicator; anyone who wants it visible has to explicitly claim it.
     */
    var refreshVisible: Boolean by mutableStateOf(false)
        internal set

    private val lastRun = HashMap<String, Long>()

    /** The platform's item channels. */
    val backends: List<ItemBox> get() = platformItemBoxes()

    /** Granted to the switch/unlock flow for the duration of an account drain.
     *  While true, [syncNow] skips non-blocking work — see [beginAccountSwitch]. */
    private var accountSwitch: Boolean = false

    private var pendingPush: Job? = null

    /** A local change happened: with auto-sync on, wait 2 s (coalescing
     *  rapid edits), then run a forced, invisible sync if still unlocked. */
    fun noteLocalChange() {
        if (!autoSyncEnabled()) return
        // Each edit cancels the previous timer, so only the last edit within 2 s triggers a sync.
        pendingPush?.cancel()
        pendingPush = CoroutineScope(Dispatchers.Default).launch {
            delay(2000)
            // Status is checked again after the delay because the vault may have been locked
            // during the wait.
            if (AppState.status == AppStatus.UNLOCKED) syncNow(force = true, visible = false)
        }
    }

    /** Auto-sync switch: on → periodic + 2 s debounced push; off → only
     *  forced syncs run. */
    fun autoSyncEnabled(): Boolean = SettingsStore.current.webdavAutoSync

    /** Pull at most once per syncIntervalMin minutes (clamped to 10..1440)
     *  per backend. */
    fun channelPullEveryMs(box: ItemBox): Long =
        SettingsStore.current.syncIntervalMin.coerceIn(10, 1440) * 60_000L

    /** Whether a just-unlocked account should sync immediately
     *  (auto-sync off → never). */
    fun syncOnStartupEnabled(): Boolean =
        SettingsStore.current.syncOnStartup && SettingsStore.current.webdavAutoSync

    /** Whether any backend is configured. */
    fun anyConfigured(): Boolean = backends.any { it.isConfigured }

    /** Grant an account switch/unlock a blocking foothold: pauses the
     *  background [syncNow] entry while held, and waits (up to 20 s) for any
     *  round ALREADY in flight.
     *
     *  MUST be called from a plain non-coroutine thread: it `runBlocking`s.
     *  Wrap the switch body in a try/finally that calls [endAccountSwitch]. */
    fun beginAccountSwitch() {
        accountSwitch = true
        // The wait ends after 20 s whether or not the round has finished, and the flag stays set
        // until endAccountSwitch.
        runBlocking { withTimeoutOrNull(20_000) { while (phase == SyncPhase.BUSY) delay(50) } }
    }

    /** Bounded variant for callers that must never block indefinitely.
     *  Returns false when sync is still busy at the deadline: the caller should
     *  back off instead of opening a drain a round can race. */
    fun tryBeginAccountSwitch(timeoutMs: Long = 2_000): Boolean {
        // The flag is raised before waiting so no new background round can start while the running
        // one drains.
        accountSwitch = true
        val drained = runBlocking { withTimeoutOrNull(timeoutMs) { while (phase == SyncPhase.BUSY) delay(20) } }
        if (drained == null) {
            // On timeout the flag is dropped again, so the caller does not keep background sync
            // paused after backing off.
            accountSwitch = false
            return false
        }
        return true
    }

    fun endAccountSwitch() { accountSwitch = false }

    /** Blocked-entry rules:
     *  - the switch/unlock flow holds exclusive account access → the whole
     *    call is a no-op;
     *  - a round already running → only the indicator is flagged (when
     *    [visible]); no extra run is queued. */
    fun syncNow(force: Boolean = false, visible: Boolean = true) = syncNowCore(force, visible, blocking = false)

    /** Blocking variant: runs one round to completion on the caller's
     *  thread. Same guards as [syncNow], except that it is not paused by an
     *  account switch. */
    fun syncNowBlocking(force: Boolean = false) = syncNowCore(force, visible = false, blocking = true)

    private fun syncNowCore(force: Boolean, visible: Boolean, blocking: Boolean) {
        // Only the non-blocking entry is paused by an account switch; syncNowBlocking runs even
        // while the flag is held.
        if (accountSwitch && !blocking) return
        if (AppState.masterRotatedLocked) {
            phase = SyncPhase.IDLE
            message = "需要重新验证账户密码"
            refreshVisible = false
            flushUiState()
            return
        }
        // A round is already running: the re-entry is dropped, only the
        // indicator is flagged.
        if (phase == SyncPhase.BUSY) {
            if (visible) refreshVisible = true
            return
        }
        // The round works on its own copy of the session key and wipes only that copy when it
        // finishes, so the session's key is never zeroed by a sync.
        val vk = AppState.session?.vk?.copyOf()
        val acct = DataDir.accountCode
        if (vk == null) {
            phase = SyncPhase.ERROR; message = "未解锁"; refreshVisible = false; return
        }
        // Removed-from-account devices get the kick notice, scoped to the
        // syncing account's own code.
        if (AccountRegistry.isKicked(acct)) {
            phase = SyncPhase.ERROR
            message = "本设备已被移出该账户"
            refreshVisible = false
            AppState.kickNotice()
            flushUiState()
            return
        }
        val now = nowMillis()
        val configured = backends.filter { it.isConfigured }
        // Configured channels, throttled per channel unless forced.
        val toRun = configured.filter { force || (now - (lastRun[it.name] ?: 0L) >= channelPullEveryMs(it) && autoSyncEnabled()) }
        // Nothing is due, so phase and message keep the previous round's result.
        if (toRun.isEmpty() && configured.isNotEmpty()) {
            refreshVisible = false
            flushUiState()
            return
        }
        // Standalone account (nothing configured): nothing to sync, nothing
        // to complain about — park in IDLE.
        if (toRun.isEmpty() && configured.isEmpty() && isLocalAccount()) {
            phase = SyncPhase.IDLE
            message = ""
            refreshVisible = false
            flushUiState()
            return
        }
        // Nothing to run means NOT configured, not OK.
        if (toRun.isEmpty()) {
            phase = SyncPhase.ERROR
            val insecure = webdavInsecureBlocked()
            message = when {
                insecure ->
                    "WebDAV 地址是 http://：要先打开「允许明文连接」，否则程序不会发出任何数据"
                else -> "WebDAV 还没配齐：地址 / 账号 / 密码，以及「启用 WebDAV」开关"
            }
            refreshVisible = false
            flushUiState()
            return
        }
        phase = SyncPhase.BUSY
        message = "同步中…"
        refreshVisible = visible
        flushUiState()        // "同步中" is user-visible — don't batch it
        if (blocking) {
            // The finally block wipes the copy and clears the indicator even when runRound throws.
            try { runRound(toRun, vk, acct) } finally { vk.fill(0); refreshVisible = false; flushUiState() }
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try { runRound(toRun, vk, acct) }
            finally { vk.fill(0); refreshVisible = false } // indicator always clears
        }
    }

    /** The account changed under the round (e.g. an account switch); the
     *  round is then simply abandoned. */
    private fun isStale(account: String?) = DataDir.accountCode != account

    /** Sync one account's cloud channels with [vk] (a copy owned by the caller —
     *  runRound never wipes it).
     *  Returns true when the round ran to its end (or stopped on an identity
     *  event), false when a stale-guard bailed. */
    internal fun runRound(list: List<ItemBox>, vk: ByteArray, account: String?): Boolean {
        if (isStale(account)) { phase = SyncPhase.IDLE; message = ""; return false }
        val errs = mutableListOf<String>()
        // The set keeps first-seen order and drops duplicate notes coming from several channels.
        val idHints = LinkedHashSet<String>()
        var merged = 0; var uploaded = 0; var okCount = 0
        var undecryptable = 0
        var migrated = false
        var pushQueued = 0; var swept = 0
        for (box in list) {
            if (isStale(account)) { phase = SyncPhase.IDLE; message = ""; return false }
            // This is stamped before the attempt, so a channel that fails still waits a full
            // interval unless the sync is forced.
            lastRun[box.name] = nowMillis()
            lastCloudBox = box       // remembered as the last cloud channel used
            // Remote account identity change check; a failed check counts as no event.
            val event = runCatching { IdentityEventDetector.detect(box, vk) }
                .getOrNull()
            if (event == IdentityEvent.REMOVED) {
                phase = SyncPhase.ERROR
                message = "本设备已被移出账户，已降级为本机独立使用"
                flushUiState()
                // An identity event ends the round at once. Later channels are skipped and
                // lastSyncAt is left unchanged.
                return true
            }
            if (event == IdentityEvent.MASTER_ROTATED) {
                phase = SyncPhase.ERROR
                message = "账户账户密码已在别处更新，需要重新验证"
                flushUiState()
                return true
            }
            try {
                val r = ItemSync.runOnce(box, vk)
                merged += r.merged; uploaded += r.uploaded
                pushQueued += r.queued; swept += r.swept
                migrated = migrated || r.migratedLegacy
                undecryptable += r.undecryptable
                if (r.legacyNote.isNotBlank()) idHints += r.legacyNote
                if (r.identityNote.isNotBlank()) idHints += r.identityNote
                okCount++
            } catch (e: Exception) {
                errs += "${box.name}：${e.message ?: "失败"}"
            }
        }
        // This is checked again before writing lastSyncAt, so an account switched away mid-round
        // never gets the stamp.
        if (isStale(account)) {
            phase = SyncPhase.IDLE; message = ""
            return false
        }
        SettingsStore.update { it.lastSyncAt = nowMillis() }
        // Undecryptable blobs while nothing merged point to a KEY MISMATCH:
        // this local vault and the remote one are different vaults.
        val keyMismatch = undecryptable > 0 && merged == 0
        phase = when {
            errs.isNotEmpty() || keyMismatch || okCount == 0 -> SyncPhase.ERROR
            else -> SyncPhase.OK
        }
        // On failure the message is the last channel error.
        message = if (errs.isEmpty()) summary(merged, uploaded, pushQueued, swept, migrated, okCount, undecryptable, idHints)
                  else errs.last()
        flushUiState()
        return true
    }

    private fun summary(
        merged: Int, uploaded: Int, pushQueued: Int, swept: Int,
        migrated: Boolean, okCount: Int, undecryptable: Int = 0,
        idHints: Set<String> = emptySet(),
    ): String {
        if (okCount == 0) return "没有一条通道同步成功"
        val parts = mutableListOf<String>()
        if (migrated) parts += "已从旧版整库迁移（网盘里那个 vault.pm 不再用了，想省流量可以自己删掉）"
        if (merged > 0) parts += "合并 $merged 条"
        if (uploaded > 0) parts += "上传 $uploaded 条"
        if (pushQueued > 0) parts += "还有 $pushQueued 条没推完，下次同步继续"
        if (swept > 0) parts += "清理 $swept 个过期文件"
        if (undecryptable > 0) parts += keyMismatchHint(undecryptable)
        // De-dup across channels: a legacy vault.pm mirrored on two channels
        // would otherwise print the same hint twice.
        idHints.forEach { parts += it }
        // When there are no counts and no notes, the channels are already up to date.
        return if (parts.isEmpty()) "已是最新" else parts.joinToString("，")
    }

    /** Wording for the key-mismatch state, naming the cure. */
    private fun keyMismatchHint(undecryptable: Int): String {
        return "网盘上有 $undecryptable 个文件用本机库密钥解不开：" +
            "本机这个库和网盘上那份不是同一个库。" +
            "重置手机后如果选了「新建库」，会生成全新的库密钥，云上的旧数据就读不回来了 " +
            "—— 请用「接入已有的账户」把原库密钥接回来"
    }

    var lastCloudBox: ItemBox? = null
        private set
}
