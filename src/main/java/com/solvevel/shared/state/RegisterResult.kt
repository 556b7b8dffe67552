/*
 * Outcome of a registration: success flag, recovery code, error text.
 */
package com.solvevel.shared.state

class RegisterResult(val ok: Boolean, val recoveryCode: String = "", val error: String = "")
