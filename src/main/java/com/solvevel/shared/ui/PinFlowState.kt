package com.solvevel.shared.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solvevel.shared.crypto.PinUnlock

/**
 * Numeric PIN input. With two fields (default on desktop) the PIN and its
 * confirmation are entered at once. Otherwise the PIN is typed twice — once to
 * set, once to repeat/confirm.
 */
class PinFlowState(val twoFields: Boolean = isDesktopPlatform()) {
  internal var first by mutableStateOf("")
  internal var typed by mutableStateOf("")
  internal var mismatch by mutableStateOf(false)
  val hasFirst get() = first.isNotEmpty()

  // Two fields: valid when the PIN meets the PIN rule and matches its confirmation.
  // Otherwise: first press captures the PIN; second press must confirm exactly.
  val ready: Boolean get() = if (twoFields) PinUnlock.looksLikePin(typed) && typed == typedConfirm
    else if (first.isNotEmpty()) typed.length == first.length else typed.length >= PinUnlock.MIN_LEN
  /**
   * Caps input at 16 digits, and a repeat at the first PIN's length so it cannot run past it.
   */
  private val limit get() = if (first.isNotEmpty()) first.length else PinUnlock.MAX_LEN

  internal fun push(d: String) {
    if (typed.length >= limit) return
    // Any edit clears a shown mismatch.
    typed += d; mismatch = false
  }
  internal fun back() {
    if (typed.isEmpty()) return
    typed = typed.dropLast(1); mismatch = false
  }

  /** Replace the whole typed PIN at once. */
  internal fun setPin(v: String) { typed = v; mismatch = false }

  /** Replace the confirmation PIN at once, checked against [typed] in [ready]. */
  internal var typedConfirm by mutableStateOf("")
  internal fun setConfirm(v: String) { typedConfirm = v; mismatch = false }

  /** Returns the confirmed PIN to [onComplete]. */
  fun confirm(onComplete: (String) -> Unit) {
    // In single-field mode a repeat is ready once it reaches the first PIN's length, and equality
    // is checked below. Example: 123456 then 123457 sets mismatch.
    if (!ready) return
    // Two fields: ready already requires a matching confirmation.
    if (twoFields) {
      onComplete(typed)
      return
    }
    // The first press stores the PIN and empties the field for the repeat. On a mismatch, first
    // and typed are both kept.
    if (first.isEmpty()) { first = typed; typed = "" }
    else if (typed == first) onComplete(typed)
    else { mismatch = true }
  }
}
