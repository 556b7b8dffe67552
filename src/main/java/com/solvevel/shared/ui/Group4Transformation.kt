package com.solvevel.shared.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Inserts a "-" after every 4 characters of the underlying text for display in a [BasicTextField],
 * without changing the real value (which is still the raw string the caller passed in). Purely a
 * display formatter: "2212323333" -> "2212-3233-33". Offset mapping between original and transformed
 * text accounts for the inserted separators so the cursor stays where the user expects.
 *
 * The separator is added inside [filter]'s StringBuilder only, so the field's raw value never
 * contains a dash.
 */
object Group4Transformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        val transformed = buildString(capacity = src.length + src.length / 4) {
            src.forEachIndexed { index, char ->
                if (index > 0 && index % 4 == 0) append('-')
                append(char)
            }
        }
        // Number of dashes in the output: 10 chars give 2, 8 chars give 1, empty gives 0.
        val lastDashOrigIndex = if (src.isEmpty()) 0 else (src.length - 1) / 4
        val offsetMapping = object : OffsetMapping {
            // Cursor after original offset `off` characters = `off + (dashes inserted before it)`.
            override fun originalToTransformed(offset: Int): Int {
                val clamped = offset.coerceIn(0, src.length)
                // The cap drops a dash after a final full group: for 8 chars, offset 8 maps to 9,
                // the transformed length, not 10.
                val dashesBefore = minOf(clamped / 4, lastDashOrigIndex)
                return clamped + dashesBefore
            }

            // Reverse: every 5th transformed character is a dash.
            override fun transformedToOriginal(offset: Int): Int {
                val clamped = offset.coerceIn(0, transformed.length)
                // Example: in "2212-3233-33", offset 5 (just after the first dash) maps to 4, and
                // 12 maps to 10.
                return clamped - clamped / 5
            }
        }
        return TransformedText(AnnotatedString(transformed), offsetMapping)
    }
}
