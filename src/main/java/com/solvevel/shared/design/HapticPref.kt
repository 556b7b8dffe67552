package com.solvevel.shared.design

import com.solvevel.shared.state.SettingsStore

object HapticPref {
    // Values of the stored haptic mode: unset (auto-detect once), on, off.
    const val UNSET = 0
    const val ON = 1
    const val OFF = 2

    /** Motor info, detected once and cached. */
    private var cachedMotor: MotorInfo? = null
    fun motor(): MotorInfo = cachedMotor ?: platformMotorInfo().also { cachedMotor = it }

    /**
     * UNSET reads as off until settle() or setEnabled() stores a mode.
     */
    fun enabled(): Boolean = SettingsStore.current.hapticMode == ON
    /**
     * Storing ON or OFF here stops settle() from auto-detecting later.
     */
    fun setEnabled(on: Boolean) {
        SettingsStore.update { it.hapticMode = if (on) ON else OFF }
    }

    /** Auto-detects once: a linear motor turns haptics on, any other turns them off.
     *  Does nothing once the mode has been set. */
    fun settle() {
        // A stored mode is never overwritten, whether chosen or previously detected.
        if (SettingsStore.current.hapticMode != UNSET) return
        val linearNow = motor().linear
        SettingsStore.update { it.hapticMode = if (linearNow) ON else OFF }
    }
}
