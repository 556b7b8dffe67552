/*
 * Compares the identity file held in the ItemBox with this device's local user file to decide
 * whether a master rotation or a revocation has happened. Read or parse failures on either side
 * are swallowed, and a missing or unparseable cloud file ends in NONE. The checks run in a fixed
 * order: revocation, then salt change, then pepper mismatch. The first one that matches flags
 * AppState and returns. Every positive result first rechecks DataDir.accountCode, so an account
 * switch mid-check yields NONE and leaves state unflagged.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.DeviceIdentity
import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.crypto.deviceSlotPepper
import com.solvevel.shared.crypto.parseUserFile
import com.solvevel.shared.state.AppState
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.DataDir
import com.solvevel.shared.storage.readText
import com.solvevel.shared.storage.userFilePath

/** Detects whether another device rotated the vault master or revoked this install. */
object IdentityEventDetector {
    fun detect(box: ItemBox, vk: ByteArray): IdentityEvent {
        // Captured before any reads so that later results can be dropped if the active account
        // changed meanwhile.
        val startedCode = DataDir.accountCode
        val localText = runCatching { readText(userFilePath()) }.getOrNull()
        val local = localText?.let { runCatching { parseUserFile(it) }.getOrNull() }
        val cloudText = runCatching { box.get(IDENTITY_FILE) }.getOrNull()
        val cloud = cloudText?.let { runCatching { parseUserFile(it) }.getOrNull() }
            ?: return IdentityEvent.NONE
        if (local != null && localRevoked(cloud, local, vk)) {
            if (DataDir.accountCode != startedCode) return IdentityEvent.NONE
            AppState.markKicked()
            return IdentityEvent.REMOVED
        }
        if (local != null && !cloud.salt.contentEquals(local.salt)) {
            // A cloud salt other than the one this device last stored means a foreign rotation.
            // If it matches ours while a local master change is still pending, wait instead.
            val localSalt = SettingsStore.current.cloudSalt
            // An empty stored salt never counts as foreign. With it empty and identityDirty true,
            // no rotation is reported here.
            val foreignSalt = localSalt.isNotEmpty() && b64Encode(cloud.salt) != localSalt
            val identityDirty = SettingsStore.current.identityDirty
            if (foreignSalt || !identityDirty) {
                if (DataDir.accountCode != startedCode) return IdentityEvent.NONE
                AppState.markMasterRotated()
                return IdentityEvent.MASTER_ROTATED
            }
        }
        // The pepper check is skipped while a local identity change is pending, just like the salt
        // wait above.
        if (local != null && !SettingsStore.current.identityDirty) {
            val cloudPepper = deviceSlotPepper(cloud, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
            // The expected pepper falls back in order: session, then derived from the local file,
            // then cached.
            val expectedPepper = AppState.userSession?.pepper
                ?: deviceSlotPepper(local, DeviceIdentity.deviceId(), DeviceIdentity.privateKey())
                ?: AppState.cachedPepper()
            // A null on either side means there is nothing to compare, so no event is raised.
            if (cloudPepper != null && expectedPepper != null &&
                !cloudPepper.contentEquals(expectedPepper)
            ) {
                if (DataDir.accountCode != startedCode) return IdentityEvent.NONE
                AppState.markMasterRotated()
                return IdentityEvent.MASTER_ROTATED
            }
        }
        return IdentityEvent.NONE
    }
}
