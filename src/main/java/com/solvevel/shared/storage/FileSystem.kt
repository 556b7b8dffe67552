package com.solvevel.shared.storage

/** Names of an account's files inside its accounts/<code>/ folder. */
val accountDirFiles = listOf("vault.pm", "user.pmu", "settings.json", "account.json", "trusted.json", "purged.json", "avatar_photo")

/** Account files: in the active account's folder when a code is set, otherwise in the root. */
fun vaultFilePath() = joinPath(dataDir(), "vault.pm")
fun userFilePath() = joinPath(dataDir(), "user.pmu")
fun settingsFilePath() = joinPath(dataDir(), "settings.json")
fun accountFilePath() = joinPath(dataDir(), "account.json")
fun trustFilePath() = joinPath(dataDir(), "trusted.json")
fun purgedFilePath() = joinPath(dataDir(), "purged.json")
fun avatarFilePath() = joinPath(dataDir(), "avatar_photo")

/** Shared files: in the storage root. */
fun accountsDir() = joinPath(dataBaseDir(), "accounts")
/**
 * The account code is used as the folder name unchanged, so code "7" gives accounts/7.
 */
fun accountDirOf(code: String) = joinPath(accountsDir(), code)
/**
 * The registry and prefill use dataBaseDir, so they stay in the root whichever account is active.
 */
fun accountsRegistryPath() = joinPath(dataBaseDir(), "accounts.json")
fun prefillFilePath() = joinPath(dataBaseDir(), "prefill.json")
