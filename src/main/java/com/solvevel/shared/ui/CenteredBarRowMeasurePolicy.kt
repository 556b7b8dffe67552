package com.solvevel.shared.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Lays out a bar of exactly three children in the order [start, center, end], with the
 * CENTER item placed in the middle of the available width regardless of how wide the end
 * items' content grows, so it never drifts toward one side.
 *
 * The center item may only use the width left after reserving the WIDER of the two end items
 * on both sides, so it cannot overlap either end item.
 */
object CenteredBarRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Start and end items are measured unbounded, at their natural size. Exactly three
        // children are required; fewer fail here.
        val startPlaceable = measurables[0].measure(Constraints())
        val endPlaceable = measurables[2].measure(Constraints())
        val endSlotWidth = maxOf(startPlaceable.width, endPlaceable.width)

        // Example: width 400, ends 60 and 100 give the center at most 200. Clamped at 0 because
        // ends wider than half the bar would make the limit negative, which Constraints rejects.
        val centerMaxWidth = (constraints.maxWidth - endSlotWidth.times(2)).coerceAtLeast(0)
        val centerPlaceable = measurables[1].measure(Constraints(maxWidth = centerMaxWidth))

        // Fills a bounded height; otherwise takes the tallest child.
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight
        else
            maxOf(startPlaceable.height, centerPlaceable.height, endPlaceable.height)

        return layout(constraints.maxWidth, height) {
            startPlaceable.place(0, (height - startPlaceable.height) / 2)
            centerPlaceable.place(
                constraints.maxWidth.minus(centerPlaceable.width).div(2),
                (height - centerPlaceable.height) / 2,
            )
            endPlaceable.place(
                constraints.maxWidth.minus(endPlaceable.width),
                (height - endPlaceable.height) / 2,
            )
        }
    }
}
