package com.solvevel.shared.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.ParsedUserFile
import com.solvevel.shared.crypto.UserDeviceRec
import com.solvevel.shared.crypto.UserSession
import com.solvevel.shared.crypto.VaultSession
import com.solvevel.shared.crypto.openProfile
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.storage.fileExists
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath
import com.solvevel.shared.util.flushUiState
import com.solvevel.shared.util.nowMillis
import com.solvevel.shared.vault.Vault
import com.solvevel.shared.vault.emptyVault
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A process-wide singleton. Fields backed by mutableStateOf drive Compose recomposition, and the
 * plain vars do not.
 */
object AppState {
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private const val FAIL_STREAK_RESET_MS = 10 * 60 * 1000L

    private var autoBioAttempted: Boolean = false
    private var coldBootDone: Boolean = false
    private var dialogFlowPin: Boolean = false
    private var modalCount: Int = 0
    private var purgedDir: String? = null

    var session: VaultSession? = null
        private set
    var userSession: UserSession? = null
        private set

    /**
     * Under SupervisorJob, a failing child does not cancel the scope or its other children.
     */
    val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var status: AppStatus by mutableStateOf(AppStatus.LOCKED); private set
    var vault: Vault by mutableStateOf(emptyVault()); private set
    /** Recovery code awaiting confirmation; cleared by [confirmRecoveryCode]. */
    var pendingRecoveryCode: String by mutableStateOf(""); private set
    var accountSwitchSeq: Int by mutableStateOf(0); private set
    /** Bumped by [bumpIdentity] so screens that read the userSession cache re-read it. */
    var identityGen: Int by mutableStateOf(0); private set
    fun bumpIdentity() { identityGen++; flushUiState() }
    var masterRotatedLocked: Boolean by mutableStateOf(false); private set
    private var unlockedOnceInProcess: Boolean by mutableStateOf(false)
    var pendingMasterRotated: Boolean by mutableStateOf(false); private set
    var masterChangedNotice: Boolean by mutableStateOf(false); private set
    /**
     * Flushes only on an actual change, so repeated dismissals cost nothing.
     */
    fun dismissMasterChangedNotice() { if (masterChangedNotice) { masterChangedNotice = false; flushUiState() } }
    var demotedNotice: Boolean by mutableStateOf(false); private set
    fun dismissDemotedNotice() { if (demotedNotice) { demotedNotice = false; flushUiState() } }
    var quickUnlockAvailable: Boolean by mutableStateOf(false); private set
    /** True while an async unlock/setup operation runs; further requests are ignored meanwhile. */
    var busy: Boolean by mutableStateOf(false); internal set
    /** Whether the last vault save committed. */
    var lastSaveOk: Boolean by mutableStateOf(true); private set
    /** Single-thread persistence dispatcher. */
    val saveDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    var accountSetupTotal: Int by mutableStateOf(0)
        private set
    var accountSetupStep: Int by mutableStateOf(0)
        private set

    var addAccountDialogOpen: Boolean by mutableStateOf(false)

    var accountOpBusy: Boolean by mutableStateOf(false)

    var oobeLoginFlow: Boolean by mutableStateOf(false)
    var pinConfigured: Boolean by mutableStateOf(false)
    var pinLength: Int by mutableStateOf(0)
    var pinPromptPending: Boolean by mutableStateOf(false)
    var setupFlowPin: Boolean by mutableStateOf(false)
    var biometricPromptPending: Boolean by mutableStateOf(false)
    var setupFlowBiometric: Boolean by mutableStateOf(false)
    var joinMasterGate: Boolean by mutableStateOf(false)
    var joinMasterUnverifiable: Boolean by mutableStateOf(false)
    var unlockChoiceRequired: Boolean by mutableStateOf(false)

    private var lastActivityMs: Long = nowMillis()

    /**
     * LinkedHashMap keeps insertion order, so iteration and serialization through mapCodec follow
     * the order entries were added.
     */
    private var purgedMap: Map<String, Long> = LinkedHashMap()
    private val mapCodec: KSerializer<Map<String, Long>> = MapSerializer(String.serializer(), Long.serializer())

    fun hasUserFile(): Boolean = fileExists(userFilePath())
    fun userFileText(): String? =
        runCatching { readText(userFilePath()) }.getOrNull()
    /** True when the loaded user session has a master-password slot (type 0); assumed true when
     *  no user session is loaded. */
    fun hasMasterSlot(): Boolean = userSession?.entries?.any { it.type == 0 } ?: true
    /**
     * Whether the master password can be verified: requires a user file and a master slot
     * (type 0), taken from the loaded [userSession] or else from the parsed user file.
     * An unreadable or unparseable file counts as not verifiable.
     */
    fun canVerifyMaster(): Boolean {
        if (!hasUserFile()) return false
        // A loaded session decides on its own. The file is parsed only when no session is loaded,
        // and with no user file the answer is false even if a session exists.
        userSession?.let { return it.entries.any { e -> e.type == 0 } }
        val pf: ParsedUserFile = runCatching {
            readText(userFilePath())?.let { parseUserFile(it) }
        }.getOrNull() ?: return false
        // Verifiable iff the file holds a master slot.
        return pf.entries.any { e -> e.type == 0 }
    }

    /** The decrypted profile devices. Empty if locked/undecryptable. */
    fun getProfileDevices(): List<UserDeviceRec> {
        // Read so callers recompose when the identity changes.
        identityGen
        // The cached profile is preferred. Otherwise the profile is decrypted from the file with
        // the vault key.
        userSession?.profile?.devices?.let { return it }
        // Without an open vault session there is no key, so the result is empty.
        val vk = session?.vk ?: return emptyList()
        val pf = runCatching { readText(userFilePath())?.let { parseUserFile(it) } }
            .getOrNull() ?: return emptyList()
        // Both a null from openProfile and an exception yield an empty list.
        return runCatching { openProfile(pf, vk)?.devices }.getOrNull().orEmpty()
    }

    /**
     * Clearing the code first hides the confirmation. When locked, the PIN prompt is requested
     * before markUnlocked.
     */
    fun confirmRecoveryCode() {
        pendingRecoveryCode = ""
        if (status == AppStatus.UNLOCKED) flushUiState()
        else { requestPinPrompt(); markUnlocked() }
    }

    fun unlockMasterAsync(master: String, onDone: (UnlockResult) -> Unit = {}) {
        if (busy) return
        busy = true
        // This runs on Dispatchers.Default although ioScope defaults to IO. Cancelling ioScope
        // still cancels the job.
        ioScope.launch(Dispatchers.Default) {
            // busy is cleared in finally, before onDone runs, so onDone may start another
            // operation. If unlockMasterSync throws, busy is still reset, but the exception
            // propagates and onDone is never called.
            val result = try { unlockMasterSync(master) } finally { busy = false }
            onDone(result)
        }
    }

    fun unlockPinAsync(pin: String, onDone: (UnlockResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { unlockPinSync(pin) } finally { busy = false }
            onDone(result)
        }
    }

    fun setPinAsync(pin: String, onDone: (PinResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { setPinSync(pin) } finally { busy = false }
            onDone(result)
        }
    }

    fun setupAsync(account: String, master: String, onDone: (Boolean) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            // runCatching turns any exception from setupSync into false, so onDone always runs,
            // after busy is cleared.
            val ok = try { runCatching { setupSync(account, master) }.isSuccess } finally { busy = false }
            onDone(ok)
        }
    }

    fun registerUserAsync(displayName: String, master: String, onDone: (RegisterResult) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            val result = try { registerUserSync(displayName, master) } finally { busy = false }
            onDone(result)
        }
    }

    fun setMasterPasswordAsync(newMaster: String, onDone: (Boolean) -> Unit = {}) {
        if (busy) return
        busy = true
        ioScope.launch(Dispatchers.Default) {
            // An exception from setMasterPasswordSync reports false, the same as an explicit
            // failure.
            val ok = try { runCatching { setMasterPasswordSync(newMaster) }.getOrDefault(false) } finally { busy = false }
            onDone(ok)
        }
    }
}
