package com.solvevel.shared.state

// setPin 的结果：是否成功及失败消息。
class PinResult(val ok: Boolean, val error: String = "")
