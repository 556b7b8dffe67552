package com.solvevel.shared.export

/** 一张 sheet:表名 + 首行标题 + 数据行(行内单元格,按列顺序)。 */
data class XlsxSheet(val name: String, val header: List<String>, val rows: List<List<String>>)
