package com.solvevel.shared.vault

import kotlinx.serialization.Serializable

/**
 * 密码修改印记：记录一版密码本身（pw）和对应的时间戳（at）。
 */
@Serializable
data class PwStamp(val pw: String, val at: Long)
