/*
 * Four visibility choices: light and dark, each with an A variant.
 */
package com.solvevel.shared.design

enum class ThemeVis { LIGHT, LIGHT_A, DARK, DARK_A }
