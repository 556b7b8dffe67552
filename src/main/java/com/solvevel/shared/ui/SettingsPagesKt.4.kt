package com.solvevel.shared.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.AppC

// State readers and writers used by the trash platform page.

private fun trashPageFirstText(state: MutableState<String>): String {
	// Reading value during composition makes the caller recompose when it changes.
	return state.value
}

private fun trashPageSecondText(state: MutableState<String>): String {
	return state.value
}

private fun trashPageFirstFlag(state: MutableState<Boolean>): Boolean {
	return state.value
}

private fun setTrashPageFirstFlag(state:
	MutableState<Boolean>, value: Boolean) {
	// Writing value recomposes every reader of this state.
	state.value = value
}

private fun trashPageSecondFlag(state: MutableState<Boolean>): Boolean {
	return state.value
}

private fun setTrashPageSecondFlag(state:
	MutableState<Boolean>, value: Boolean) {
	state.value = value
}

// Draws a label and a faint value in one row; the row is clickable when onClick is given.
@Composable
private fun InfoRow(
	label: String,
	value: String,
	onClick: (() -> Unit)? = null,
) {
	// A null onClick adds an empty Modifier, so the row never handles clicks.
	Row(
		modifier =
			Modifier
				.fillMaxWidth()
				.height(52.dp)
				.then(if (onClick != null) Modifier.clickableNoRippleLocal(onClick = { onClick() }) else Modifier),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// The label takes all width left over by the value, which pushes the value to the row's
		// right edge.
		Text(
			text = label,
			modifier = Modifier.weight(1f),
			color = AppC.textPrimary,
			fontSize = 15.sp,
		)
		Text(text = value, color = AppC.textFaint, fontSize = 13.sp)
	}
}
