/*
 * Exposes MultiAccountPage as a singleton object invokable like a composable lambda.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

/** 多账号设置页。 */
object MultiAccountPageBody : @Composable () -> Unit {
    @Composable override fun invoke() { MultiAccountPage() }
}
