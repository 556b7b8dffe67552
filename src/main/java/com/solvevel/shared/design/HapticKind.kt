/*
 * Lists the kinds of haptic feedback that haptic passes to platformVibrate.
 */
package com.solvevel.shared.design

enum class HapticKind { TAP, TOGGLE, SUCCESS }
