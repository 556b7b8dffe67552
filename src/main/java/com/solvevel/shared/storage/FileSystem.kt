package com.solvevel.shared.storage

/** Имена файлов аккаунта внутри папки accounts/<код>/. */
val accountDirFiles = listOf("vault.pm", "user.pmu", "settings.json", "account.json", "trusted.json", "purged.json", "avatar_photo")

/** Файлы аккаунта — в папке активного аккаунта (если код задан), иначе в корне. */
fun vaultFilePath() = joinPath(dataDir(), "vault.pm")
fun userFilePath() = joinPath(dataDir(), "user.pmu")
fun settingsFilePath() = joinPath(dataDir(), "settings.json")
fun accountFilePath() = joinPath(dataDir(), "account.json")
fun trustFilePath() = joinPath(dataDir(), "trusted.json")
fun purgedFilePath() = joinPath(dataDir(), "purged.json")
fun avatarFilePath() = joinPath(dataDir(), "avatar_photo")

/** Общие файлы — в корне хранилища. */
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
