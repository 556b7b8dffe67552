package com.solvevel.shared.design

/** 设备线性马达能力。 */
data class MotorInfo(val available: Boolean, val linear: Boolean, val label: String)
