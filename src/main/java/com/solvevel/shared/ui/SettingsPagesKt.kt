package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState
import com.solvevel.shared.state.AppState
import com.solvevel.shared.sync.AccountMigrate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level functions for the account migration page. They hold the state accessors, the upload,
// submit and local-migration actions, and the follow-up steps that run after a remote check.
// Declared elsewhere in this file and used here:
// internal fun setError(state: MutableState<String>, s: String)
// private fun setScan(state: MutableState<AccountMigrate.Scan?>, scan: AccountMigrate.Scan?)

private fun isDone(state: MutableState<Boolean>): Boolean = state.value

internal fun setDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDoneToCloud(state: MutableState<Boolean>): Boolean = state.value

internal fun setDoneToCloud(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isGaveUp(state: MutableState<Boolean>): Boolean = state.value

private fun setGaveUp(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String>): String = state.value

private fun getNote(state: MutableState<String>): String = state.value

private fun isAskCloud(state: MutableState<Boolean>): Boolean = state.value

private fun setAskCloud(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMasterHint(state: MutableState<String>): String = state.value

private fun isShowDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getUrl(state: MutableState<String>): String = state.value

internal fun getUser(state: MutableState<String>): String = state.value

internal fun getPass(state: MutableState<String>): String = state.value

internal fun isAskOurs(state: MutableState<Boolean>): Boolean = state.value

internal fun setAskOurs(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getMaster(state: MutableState<String>): String = state.value

internal fun isSelecting(state: MutableState<Boolean>): Boolean = state.value

internal fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOtherIdentity(state: MutableState<Boolean>): Boolean = state.value

internal fun setOtherIdentity(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAwaiting(state: MutableState<Boolean>): Boolean = state.value

internal fun setAwaiting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getAccountCode(state: MutableState<String>): String = state.value

internal fun getLocalPassword(state: MutableState<String>): String = state.value

private fun isScanPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setScanPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCloudKeyPrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setCloudKeyPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getScan(state: MutableState<AccountMigrate.Scan?>): AccountMigrate.Scan? = state.value

private fun getChosen(state: MutableState<Map<String, AccountMigrate.Pick>>): Map<String, AccountMigrate.Pick> = state.value

private fun isShowMigratePrompt(state: MutableState<Boolean>): Boolean = state.value

private fun setShowMigratePrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSettled(state: MutableState<Boolean>): Boolean = state.value

internal fun setSettled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Pushes the local data to the cloud account; ignored while another action is running.
private fun upload(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    chosen: Map<String, AccountMigrate.Pick> = emptyMap(),
) {
    // Busy is set synchronously before the launch, so a second call made before the coroutine runs
    // is also ignored.
    if (isBusy(busy)) return
    setBusy(busy, true)
    setError(err, "")
    AppState.ioScope.launch(Dispatchers.IO) {
        val result = AccountMigrate.toCloud(getUrl(url), getUser(user), getPass(pass), getMaster(master), chosen)
        withContext(Dispatchers.Main) {
            // Busy is released before the result is examined, so both the error and the success
            // path free it.
            setBusy(busy, false)
            val error = result.error
            if (error != null) {
                setError(err, error)
            } else {
                // Settled, done and doneToCloud change only on success. On error the page stays
                // open with the message.
                setSettled(settled, true)
                setDone(done, true)
                setDoneToCloud(doneToCloud, true)
            }
        }
    }
}

internal fun afterRemoteCheck(
    awaiting: MutableState<Boolean>,
    err: MutableState<String>,
    otherIdentity: MutableState<Boolean>,
    scanState: MutableState<AccountMigrate.Scan?>,
    cloudKeyPrompt: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    scanPrompt: MutableState<Boolean>,
    check: AccountMigrate.RemoteCheck,
    scan: AccountMigrate.Scan?,
) {
    // Awaiting is cleared first so that every branch below, including the early returns, ends the
    // wait.
    setAwaiting(awaiting, false)
    // With a different identity the scan is not stored and nothing is uploaded. The user has to
    // change the account code or give up.
    if (!check.sameUser) {
        setError(err, "这个号位上的是另一个身份（两套库密钥），不能直接合并。换一个账户代码，或者不上云。")
        setOtherIdentity(otherIdentity, true)
        return
    }
    // The scan is stored before the cloud key check so that continueAfterCloudKey can read it back
    // from state once that prompt is confirmed.
    setScan(scanState, scan)
    // The cloud account's key has to be opened with the master password first.
    if (check.takesCloudKey) {
        setCloudKeyPrompt(cloudKeyPrompt, true)
        return
    }
    // Pending local entries are confirmed one by one before uploading.
    if (scan != null && !scan.isEmpty()) {
        setScanPrompt(scanPrompt, true)
        return
    }
    // This path and continueAfterCloudKey both upload with the default empty chosen map.
    upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
}

private fun giveUp(
    settled: MutableState<Boolean>,
    scanState: MutableState<AccountMigrate.Scan?>,
    gaveUp: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
) {
    // Giving up marks the page settled and done with doneToCloud false. It also drops any pending
    // scan so no confirm prompt can reopen.
    AccountMigrate.abort()
    setSettled(settled, true)
    setScan(scanState, null)
    setGaveUp(gaveUp, true)
    setDone(done, true)
    setDoneToCloud(doneToCloud, false)
}

internal fun submit(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    master: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    askOurs: MutableState<Boolean>,
) {
    if (isBusy(busy)) return
    setError(err, "")
    // The local master password is checked synchronously, before busy is set. A non-null result is
    // the error text to show, and nothing is launched.
    val verified = AccountMigrate.verifyLocalMaster(getMaster(master))
    if (verified != null) {
        setError(err, verified)
        return
    }
    setBusy(busy, true)
    AppState.ioScope.launch(Dispatchers.IO) {
        val preflight = AccountMigrate.prepare(getUrl(url), getUser(user), getPass(pass))
        withContext(Dispatchers.Main) {
            // Busy has to be cleared before upload() is called below. Otherwise its busy guard
            // would return at once and nothing would be sent.
            setBusy(busy, false)
            val error = preflight.error
            if (error != null) {
                setError(err, error)
                return@withContext
            }
            // When the cloud already has data, the user is asked first and no upload starts here.
            if (preflight.hasCloudData) {
                setAskOurs(askOurs, true)
                return@withContext
            }
            upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
        }
    }
}

private fun migrateToLocal(
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    note: MutableState<String>,
    pwd: String,
) {
    // This uses the same busy guard as upload, so a local migration cannot overlap a cloud upload.
    if (isBusy(busy)) return
    setBusy(busy, true)
    setError(err, "")
    AppState.ioScope.launch(Dispatchers.IO) {
        val result = AccountMigrate.toLocal(pwd)
        withContext(Dispatchers.Main) {
            setBusy(busy, false)
            val error = result.error
            if (error != null) {
                setError(err, error)
            } else {
                // The note is replaced only on success, and the error path leaves it unchanged.
                setDone(done, true)
                setDoneToCloud(doneToCloud, false)
                note.value = result.message
            }
        }
    }
}

// Runs once the cloud key prompt is confirmed: confirm pending entries first, otherwise upload.
private fun continueAfterCloudKey(
    cloudKeyPrompt: MutableState<Boolean>,
    scanState: MutableState<AccountMigrate.Scan?>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    master: MutableState<String>,
    settled: MutableState<Boolean>,
    done: MutableState<Boolean>,
    doneToCloud: MutableState<Boolean>,
    scanPrompt: MutableState<Boolean>,
) {
    // The key prompt is closed before either branch, so it never stays open while the scan prompt
    // or the upload runs.
    setCloudKeyPrompt(cloudKeyPrompt, false)
    val scan = getScan(scanState)
    // The scan is re-read from state here, so it holds whatever afterRemoteCheck stored, or null
    // after giveUp.
    if (scan != null && !scan.isEmpty()) {
        setScanPrompt(scanPrompt, true)
    } else {
        upload(busy, err, url, user, pass, master, settled, done, doneToCloud)
    }
}
