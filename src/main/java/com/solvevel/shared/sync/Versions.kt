package com.solvevel.shared.sync

/** 一条数据跨空间冲突的裁决集合：记录各空间版本，选最新；同时刻 trash 胜 items。 */
internal class Versions {
    /**
     * ts starts at 0, so the first add with a positive time always takes over.
     */
    var ts = 0L
    var dir = DIR_ITEMS
    val all = ArrayList<Pair<Long, String>>() // 逐版本收集
    fun add(at: Long, inDir: String) {
        all.add(at to inDir)
        // 严格更新才换；同刻 trash 胜 items（delete-wins）。
        if (at > ts || (at == ts && inDir == DIR_TRASH && dir != DIR_TRASH)) {
            ts = at; dir = inDir
        }
    }
}
