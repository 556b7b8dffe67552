/*
 * Exposes AboutPage as a singleton object invokable like a composable lambda.
 */
package com.solvevel.shared.ui

import androidx.compose.runtime.Composable

/** 关于页。 */
object AboutPageBody : @Composable () -> Unit {
    @Composable override fun invoke() { AboutPage() }
}
