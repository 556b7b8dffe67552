package com.solvevel.shared.importer

/**
 * Holds a parsed-but-not-yet-written import plan in memory until it is confirmed, plus the message shown
 * when it is done.
 */
object PendingImport {
    /**
     * Only one plan is held, and assigning a new one replaces any unconfirmed plan.
     */
    var plan: ImportPlan? = null
    var doneMessage: String = ""
}
