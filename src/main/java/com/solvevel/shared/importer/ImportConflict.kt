package com.solvevel.shared.importer

import com.solvevel.shared.vault.VaultItem

/**
 * 一处冲突字段：本地现有值 vs 导入档的值。
 *  - itemId：冲突落在本地哪条条目上；
 *  - context：定位标签（如「平台 › 账号」），给用户看；
 *  - field：字段名（密码 / 密钥 / 网址 / 备注 / 算法 …）；
 *  - localValue / importedValue：两边的当前值（展示用）；
 *  - applyImported：把这处冲突的「导入档」值落到本地条目上（合并时用）。
 */
class ImportConflict(
    val itemId: String,
    val context: String,
    val field: String,
    val localValue: String,
    val importedValue: String,
    val applyImported: (entry: VaultItem) -> VaultItem,
) {
    /**
     * Starts as LOCAL: applyImport only touches conflicts switched to IMPORTED, so untouched ones
     * keep local values.
     */
    var choice: ImportChoice = ImportChoice.LOCAL
}
