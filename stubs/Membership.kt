// Stand-in for an outside membership service (membership account, slots, sandbox and trial days) that
// the settings index page reads and nothing else in the product has. It answers "no membership
// account, trial over" (unpaid).
package com.solvevel.shared.ui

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
