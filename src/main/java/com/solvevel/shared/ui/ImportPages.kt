/*
 * Shows the field-level conflicts of a pending import and lets the user pick the imported or the
 * local value for each one. The page reads the shared PendingImport.plan and writes each click
 * straight into that conflict's choice. Because the conflicts are not observable state, it also
 * bumps a local counter so Compose redraws. The accept button hands the same plan to applyImport,
 * stores a summary in PendingImport.doneMessage and navigates back, while cancel clears the plan
 * instead.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.design.AppC
import com.solvevel.shared.design.ChoicePanel
import com.solvevel.shared.design.PmGroup
import com.solvevel.shared.design.choiceDim
import com.solvevel.shared.design.choiceFg
import com.solvevel.shared.design.clickableNoRipple
import com.solvevel.shared.importer.ImportChoice
import com.solvevel.shared.importer.ImportConflict
import com.solvevel.shared.importer.ImportPlan
import com.solvevel.shared.importer.PendingImport
import com.solvevel.shared.importer.applyImport

/**
 * 导入冲突选择页。
 *
 *  - 每条冲突是 [PmGroup]，内嵌【导入 / 本机】两栏对比 Tile（[ImportSide] 复用 [ChoicePanel]）；
 *  - 主按钮为 [BigButton]，取消为文字链接；
 *  - 顶标题走 [AppC.titleDark]。
 *
 * 每条冲突【字段级】列出「导入的值」vs「本机当前的值」，用户点选一边；未点的冲突
 * 沿用本机。「按所选导入」把被采用的导入字段覆盖写入本库（见 [applyImport]）。
 *
 * 当 [PendingImport.plan] 为 null 时只显示提示文字。
 */
@Composable
fun ImportConflictsPage() {
    // The plan is read during composition, so the page reflects whatever plan is current each time
    // it is composed.
    val plan = PendingImport.plan
    if (plan == null) {
        Text("没有待处理的导入", color = AppC.textMuted, fontSize = 13.sp)
        return
    }
    // 触发重组以反映选择变更（ImportConflict 为普通类，非响应式状态）。
    val tick = remember { mutableStateOf(0) }

    Column(Modifier.fillMaxWidth()) {
        Text("发现 ${plan.conflicts.size} 处冲突", color = AppC.titleDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("来自 ${plan.sourceLabel}。点哪边就用哪边的值（蓝底那一侧）；不选的保持本机值。另有 ${plan.newCount} 条新数据会直接导入。", color = AppC.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(12.dp))

        plan.conflicts.forEach { c ->
            PmGroup(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    // 标题：上下文 + 字段徽标。
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(c.context, color = AppC.titleDark, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Text(c.field, color = AppC.accent, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    // 两栏并排：导入 ‖ 本机，两栏等高。
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A side is highlighted only when c.choice equals its own enum constant.
                        // Each click overwrites the choice and increments tick; without the
                        // increment the new highlight would not appear until something else
                        // recomposed.
                        ImportSide(
                            tag = "导入",
                            value = c.importedValue,
                            selected = c.choice == ImportChoice.IMPORTED,
                            onClick = { c.choice = ImportChoice.IMPORTED; tick.value++ },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                        ImportSide(
                            tag = "本机",
                            value = c.localValue,
                            selected = c.choice == ImportChoice.LOCAL,
                            onClick = { c.choice = ImportChoice.LOCAL; tick.value++ },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(4.dp))
        // The count is taken from the choices as they stand when the button is pressed. For
        // example, newCount 3 and two IMPORTED choices give "已导入 3 条新数据，另按所选更新 2 处". With zero
        // IMPORTED choices the suffix after the comma is dropped entirely.
        BigButton("按所选导入", Modifier, true, onClick = {
            val updated = plan.conflicts.count { it.choice == ImportChoice.IMPORTED }
            applyImport(plan)
            PendingImport.doneMessage = "已导入 ${plan.newCount} 条新数据" +
                if (updated > 0) "，另按所选更新 $updated 处" else ""
            Nav.goBack()
        })
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Cancel sets the shared plan to null before leaving, so if this page is composed
            // again it shows the "no pending import" text.
            Text("取消导入", color = AppC.textMuted, fontSize = 13.sp,
                modifier = Modifier.clickableNoRipple(onClick = {
                    PendingImport.plan = null
                    Nav.goBack()
                }).padding(horizontal = 12.dp, vertical = 8.dp))
        }
        Spacer(Modifier.height(24.dp))
    }
    // Reads made inside the onClick lambdas run outside composition and do not subscribe. This
    // read in the composable body is what ties recomposition to tick.
    tick.value.let { /* 读一下以订阅选择变更的重组 */ }
}

/** 导入列：整卡承载，标签置顶。选中/未选的配色交给 [ChoicePanel]。 */
@Composable
private fun ImportSide(tag: String, value: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // ChoicePanel receives the caller's modifier, so the weight and height set by
    // ImportConflictsPage apply to the whole card.
    ChoicePanel(selected = selected, onClick = onClick, modifier = modifier) {
        Text(tag, color = choiceDim(selected), fontSize = 11.sp, maxLines = 1)
        Spacer(Modifier.height(3.dp))
        // 空值占位「（空）」。
        Text(
            value.ifBlank { "（空）" }, color = choiceFg(selected), fontSize = 14.sp, lineHeight = 19.sp,
        )
    }
}
