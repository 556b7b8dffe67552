/*
 * Wraps submitSetPin as a (String) -> Unit by capturing the busy flag, error state and completion
 * callback.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.MutableState

private class SetPinDialogSubmitHandler(
    private val busy: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val err: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(pin: String) = submitSetPin(busy, onDone, err, pin)
}
