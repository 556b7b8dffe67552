package com.solvevel.shared.crypto

/** [createUserFile] 的结果：账户文件文本与已打开的会话。 */
class CreatedUser(val blob: String, val session: UserSession)
