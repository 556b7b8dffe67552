// Stand-in for an outside membership service (membership account, slots, sandbox and trial days) that
// the settings index page reads and nothing else in the product has. It answers "no membership
// account, trial over" (unpaid). Also the two small app hooks that page reads next to it: a short
// message (Android Toast) and the number of pending import conflicts.
package com.solvevel.shared.ui

import android.widget.Toast
import com.solvevel.shared.importer.PendingImport
import com.solvevel.shared.state.AppState

/** 会员号位。 */
enum class SlotKind { S1, S2 }

/** 号位上的设备。 */
class MembershipSlot(val devices: List<String>)

/** 会员账户。 */
class MembershipAccount(
    val activeSlot: SlotKind,
    val isSandbox: Boolean,
    val sandboxDaysLeft: Int,
    val S2: MembershipSlot?,
)

/** 没有会员账户。 */
val AppState.account: MembershipAccount? get() = null

/** 试用已结束。 */
fun AppState.trialDaysLeft(): Int = -1

/** 短提示。 */
fun AppState.toast(message: String) {
    val activity = androidActivity ?: return
    activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
}

/** 待处理的导入冲突条数。 */
fun AppState.importConflictFilesCount(): Int = PendingImport.plan?.conflicts?.size ?: 0
