package com.solvevel.shared.crypto

/** 密码强度等级。 */
enum class Strength { WEAK, FAIR, GOOD, STRONG }
