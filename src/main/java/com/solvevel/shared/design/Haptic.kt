package com.solvevel.shared.design

/**
 * Returns without vibrating while the mode is still UNSET, since only ON counts as enabled.
 */
fun haptic(kind: HapticKind, force: Boolean = false) {
    // `force` vibrates even when the user has haptics turned off.
    if (!force && !HapticPref.enabled()) return
    platformVibrate(kind)
}
