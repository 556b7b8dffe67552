/*
 * Decides how each bottom-bar tab icon animates in, from per-tab flags indexed by route ordinal.
 * openSession clears only the seen flags. The first enter for a tab after that gives ENTER if it
 * is selected, otherwise ALIGN. Later calls give SWITCH when the selection has changed since the
 * previous call.
 */
package com.solvevel.shared.design

/**
 * 底栏各标签图标回到最终位置的入场方式（[seen] 不持久化：进程回收冷启动 = 新会话）。
 */
internal object NavIconMotion {
    /**
     * Both arrays hold three entries, so an index outside 0..2 throws.
     */
    private val seen = BooleanArray(3) // 按路由枚举序号
    private val lastSelected = BooleanArray(3)

    /** 每个主界面会话重置已见标记。 */
    internal fun openSession() = seen.fill(false)

    internal fun enter(index: Int, selected: Boolean): NavIconEnter {
        val first = !seen[index]
        val isSwitch = seen[index] && lastSelected[index] != selected
        seen[index] = true
        lastSelected[index] = selected
        return when {
            // 首屏：选中标签升起，其余上投影。
            first -> if (selected) NavIconEnter.ENTER else NavIconEnter.ALIGN
            isSwitch -> NavIconEnter.SWITCH
            else -> NavIconEnter.ALIGN
        }
    }
}
