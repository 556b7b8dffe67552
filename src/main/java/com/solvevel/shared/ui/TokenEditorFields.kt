/*
 * A form that edits a token's name, account, secret, algorithm, digit count and period, each held
 * in a MutableState the caller owns and passes in. Editing the secret tries to parse it as an
 * otpauth link: a match fills the name and account only where they are blank, and always
 * overwrites algorithm, digits and period. Chips pick the algorithm, digits and period. Any secret
 * edit clears the error text, which shows in red at the bottom when it is not empty.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvevel.shared.crypto.TotpAlgorithm
import com.solvevel.shared.crypto.parseOtpAuthUri
import com.solvevel.shared.design.AppC

internal class TokenEditorFields(val title: MutableState<String>, val account: MutableState<String>, val secret: MutableState<String>, val algorithm: MutableState<TotpAlgorithm>, val digits: MutableState<Int>, val period: MutableState<Int>, val err: MutableState<String>) {
    /**
     * The invoke operator lets a caller render the form by calling the instance itself.
     */
    @Composable
    operator fun invoke() {
        FieldLabel("名称")
        PmField(title.value, { title.value = it }, "如大号、小号", singleLine = true)
        FieldLabel("账号")
        PmField(account.value, { account.value = it }, "如 alice@example.com", FieldKind.RAW, singleLine = true)
        FieldLabel("密钥")
        PmField(secret.value, { value: String ->
            secret.value = value
            // A pasted otpauth:// link fills in the other fields
            val auth = parseOtpAuthUri(value)
            if (auth != null) {
                // Text the user already typed is kept, so a pasted link never replaces a non-blank
                // name or account.
                if (title.value.isBlank() && !auth.issuer.isBlank()) {
                    title.value = auth.issuer
                }
                if (account.value.isBlank() && !auth.account.isBlank()) {
                    account.value = auth.account
                }
                // The link's settings always replace the chip selections, even ones the user chose
                // by hand.
                algorithm.value = auth.config.algorithm
                digits.value = auth.config.digits
                period.value = auth.config.period
            }
            // Runs on every edit, whether or not the text parsed as a link.
            err.value = ""
        }, "Base32 密钥，或粘贴 otpauth:// 链接", FieldKind.RAW)
        // The hint depends only on the trimmed prefix, matched case-insensitively, so it also
        // shows for a link that failed to parse.
        if (secret.value.trim().startsWith("otpauth://", true)) {
            Text(
                text = "已识别为 otpauth 链接，保存时按链接里的参数生成",
                modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                color = AppC.textFaint,
                fontSize = 11.sp
            )
        }
        FieldLabel("算法")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (option in TotpAlgorithm.values()) {
                Chip(option.name, algorithm.value == option, { algorithm.value = option })
            }
        }
        FieldLabel("位数")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Standard choices plus the current value, if it is non-standard
            val options = remember(digits.value) {
                (listOf(6, 7, 8) + digits.value).distinct().sorted()
            }
            // For example, digits 10 gives chips 6, 7, 8 and 10, while digits 7 gives only 6, 7
            // and 8.
            for (option in options) {
                Chip("$option 位", digits.value == option, { digits.value = option })
            }
        }
        FieldLabel("周期")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on the current period, so a parsed period of 45 gives chips 15, 30, 45 and 60.
            val options = remember(period.value) {
                (listOf(15, 30, 60) + period.value).distinct().sorted()
            }
            for (option in options) {
                Chip("$option 秒", period.value == option, { period.value = option })
            }
        }
        if (err.value.length > 0) {
            Text(
                text = err.value,
                modifier = Modifier.padding(start = 2.dp, top = 10.dp),
                color = AppC.danger,
                fontSize = 12.sp
            )
        }
    }
}
