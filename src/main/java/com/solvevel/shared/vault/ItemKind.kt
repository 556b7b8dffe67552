package com.solvevel.shared.vault

import kotlinx.serialization.Serializable

/** 条目类型 */
@Serializable
enum class ItemKind { CATEGORY, ENTRY }
