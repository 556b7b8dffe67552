package com.solvevel.shared.importer

/** 选哪边的值：本地（保留现状，默认）/ 导入档（用新的）。 */
enum class ImportChoice { LOCAL, IMPORTED }
