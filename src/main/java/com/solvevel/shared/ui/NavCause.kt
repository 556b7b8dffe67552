package com.solvevel.shared.ui

/** Why the current page/tab is being shown. */
enum class NavCause { SIDEBAR, PUSH, BACK }
