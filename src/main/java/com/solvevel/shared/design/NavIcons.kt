/*
 * Draws the bottom-navigation tab icons (lock, PIN card, person) and several static glyphs on
 * Compose Canvases, using path strings that svgPathData turns into Path objects when the top-level
 * values initialise. The animated icons keep their state in top-level Animatable objects, so every
 * instance of the same icon reads and drives one shared value. A LaunchedEffect keyed on the
 * selection asks NavIconMotion.enter for a mode, then snaps or animates that value, and the Canvas
 * reads it on every frame. The lock icon passes its progress through keyframe tables with sample()
 * to get the shackle's mirror, lift and press. Each glyph computes a scale from the canvas size
 * over its viewport span, then translates so the path's centre lands in the middle of the canvas.
 */
package com.solvevel.shared.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated bottom-navigation tab icons and small glyphs, all drawn from SVG path data.
 */

private const val TAB_VAULT = 0
/**
 * These tab indices are the values NavTabIcon dispatches on, and each icon also passes its own
 * index to NavIconMotion.enter.
 */
private const val TAB_TOKEN = 1
private const val TAB_MINE = 2

// Picks the icon for a tab index; anything past the token tab shows the person icon.
@Composable
fun NavTabIcon(tab: Int, selected: Boolean, color: Color, modifier: Modifier = Modifier) {
    // Only 0 and 1 are matched explicitly, so 2, any larger index and any negative index all fall
    // to the person icon.
    when (tab) {
        TAB_VAULT -> NavLockIcon(selected, color, modifier)
        TAB_TOKEN -> NavTokenIcon(selected, color, modifier)
        else -> NavPersonIcon(selected, color, modifier)
    }
}

// ── Lock tab open/close ─────────────────────────────────────────────────────

private const val LOCK_STROKE = 150f
/**
 * All of the lock's path coordinates live in this 960-unit space; a 48 px wide canvas gives a
 * scale of 48 / 960 = 0.05 px per unit.
 */
private const val LOCK_SPAN = 960f       // icon viewport width
/**
 * The lock body group is shifted by (LOCK_DX, LOCK_DY) and then scaled by LOCK_SCALE inside the
 * root group. For example, body point (480, -360) lands at (432 + 0.51·480, 24.8 − 0.51·360) =
 * (676.8, −158.8) in root units.
 */
private const val LOCK_DX = 432f
private const val LOCK_DY = 24.8f
private const val LOCK_SCALE = 0.51f

// Progress 0.5 is the open rest state and 1 the closed one; animations run at
// LOCK_MS_PER_PROGRESS milliseconds per unit of progress.
private const val OPEN_SETTLED = 0.5f
private const val LOCK_SETTLED = 1f
private const val LOCK_MS_PER_PROGRESS = 2000f

// Keyframe tables, sampled at t = 0..1 within each half of the progress range
// (0..0.5 opens, 0.5..1 closes).
//
// scale:     horizontal mirror of the shackle about x = 640 (1 closed, -1 open).
// lift:      how far the left stub is raised (times 100 units).
// press:     vertical offset of the whole shackle.
private val OPEN_T      = floatArrayOf(0f, 0.20f, 0.25f, 0.30f, 0.35f, 0.40f, 0.45f, 0.50f, 0.55f,
                                       0.5956f, 0.5966f, 0.5976f, 0.60f, 0.65f, 0.70f, 0.75f,
                                       0.80f, 0.85f, 0.90f, 0.95f, 1.0f)
/**
 * Each value table must have exactly as many entries as its key table, because sample() reads both
 * at the same index; OPEN_T and its three value tables have 21 entries each. The scale passes
 * through 0 at t = 0.60, where the shackle is drawn edge-on as a vertical line at x = 640.
 */
private val OPEN_SCALE  = floatArrayOf(1f, 1f, 0.99999f, 0.9997f, 0.9966f, 0.9808f, 0.9274f, 0.7883f,
                                       0.4956f, 0.0512f, 0.0397f, 0.0281f, 0f, -0.4956f, -0.7883f,
                                       -0.9274f, -0.9808f, -0.9966f, -0.9997f, -1f, -1f)
/**
 * The lift rises linearly from 0 to 1 over t = 0..0.2, so the left stub is fully raised before the
 * mirror starts.
 */
private val OPEN_LIFT   = floatArrayOf(0f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f,
                                       1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f)
/**
 * This table is all zeros and the same length as OPEN_T, so the shackle is never pressed while
 * opening.
 */
private val OPEN_PRESS  = FloatArray(OPEN_T.size)

// Closing: the mirror runs back, then the stub drops (lift 1 -> 0) with a short press.
private val CLOSE_T     = floatArrayOf(0f, 0.166667f, 0.1875f, 0.208333f, 0.229167f, 0.25f, 0.270833f, 0.291667f,
                                       0.3125f, 0.330917f, 0.331917f, 0.332917f, 0.333333f, 0.354167f, 0.375f, 0.395833f,
                                       0.416667f, 0.4375f, 0.458333f, 0.479167f, 0.5f, 0.685185f, 0.907407f, 1f)
/**
 * CLOSE_T and its three value tables have 24 entries each. The mirror crosses zero at t = 0.333333
 * and reaches 1 by t = 0.479167, well before the stub drops.
 */
private val CLOSE_SCALE = floatArrayOf(-1f, -1f, -0.99999f, -0.9997f, -0.9966f, -0.9808f, -0.9274f, -0.7883f,
                                       -0.4956f, -0.0673f, -0.0397f, -0.0117f, 0f, 0.4956f, 0.7883f, 0.9274f,
                                       0.9808f, 0.9966f, 0.9997f, 1f, 1f, 1f, 1f, 1f)
/**
 * The lift holds at 1 until t = 0.685185, then falls to 0 by t = 0.907407. At t = 0.8 the segment
 * fraction is (0.8 − 0.685185) / 0.222222 ≈ 0.517, giving lift ≈ 0.483.
 */
private val CLOSE_LIFT  = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f,
                                       1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f,
                                       0f, 0f)
/**
 * The press rises to 100 units at the same key where the lift reaches 0, then returns to 0 at t =
 * 1. Because dy is added to y and canvas y grows downward, the shackle dips by up to 100 units and
 * springs back.
 */
private val CLOSE_PRESS = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                                       0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                                       0f, 0f, 0f, 0f, 0f, 0f, 100f, 0f)

/**
 * This path is parsed once and drawn inside the root group with no extra transform, so its
 * coordinates are read directly in the 960-unit space.
 */
private val DATABASE_PATH = svgPathData(
    "M840 -680L840 -518.2L838.9 -518.2L838.7 -518.2L838.4 -518.2L837.8 -518.2L837 -518.2L836 -518.2L834.8 -518.2L833.3 -518.2L831.7 -518.2L829.8 -518.2L827.7 -518.2L825.4 -518.2L823 -518.2L820.3 -518.2L817.5 -518.2L814.4 -518.2L811.2 -518.2L807.9 -518.2L804.3 -518.2L800.6 -518.2L796.8 -518.2L792.8 -518.2L792.6 -518.2L791.1 -518.2L790 -518.2L785.3 -518.2L784.9 -518.2L780.9 -518.2L780.4 -518.2L778.2 -518.2L777.2 -518.2L774.1 -518.2L772.2 -518.2L768.7 -518.2L764.8 -518.2L764.5 -518.2L760.9 -518.2L760 -518.2L760 -579L755.6 -576.7L751.2 -574.4L746.7 -572.2L742.1 -570L737.4 -567.9L732.6 -565.8L727.8 -563.7L722.9 -561.7L717.9 -559.7L712.8 -557.8L707.7 -555.9L702.5 -554L697.2 -552.2L691.9 -550.4L686.5 -548.7L681.1 -547.1L675.6 -545.4L670 -543.9L664.4 -542.4L658.7 -540.9L653 -539.5L647.2 -538.1L641.4 -536.8L635.5 -535.5L629.6 -534.3L623.6 -533.1L617.5 -532L611.4 -530.9L605.3 -529.9L599.1 -528.9L592.9 -527.9L586.6 -527.1L580.3 -526.2L573.9 -525.4L567.5 -524.7L561 -524L554.5 -523.4L547.9 -522.8L541.3 -522.2L534.7 -521.8L528 -521.4L521.2 -521L514.5 -520.7L507.7 -520.4L500.8 -520.2L493.9 -520.1L487 -520L480 -520L473 -520L466.1 -520.1L459.1 -520.2L452.2 -520.4L445.3 -520.7L438.5 -521L431.7 -521.4L424.9 -521.8L418.1 -522.2L411.4 -522.8L404.7 -523.4L398 -524L391.4 -524.7L384.8 -525.4L378.3 -526.2L371.8 -527.1L365.4 -527.9L359.1 -528.9L352.9 -529.9L346.7 -530.9L340.5 -532L334.5 -533.1L328.4 -534.3L322.5 -535.5L316.6 -536.8L310.8 -538.1L305 -539.5L299.3 -540.9L293.7 -542.4L288.1 -543.9L282.6 -545.4L277.2 -547.1L271.8 -548.7L266.5 -550.4L261.2 -552.2L256 -554L250.9 -555.9L245.8 -557.8L240.9 -559.7L236 -561.7L231.2 -563.7L226.5 -565.8L221.9 -567.9L217.3 -570L212.9 -572.2L208.5 -574.4L204.2 -576.7L200 -579L200 -459L204.2 -456.7L208.5 -454.4L212.9 -452.2L217.3 -450L221.9 -447.9L226.5 -445.8L231.2 -443.7L236 -441.7L240.9 -439.7L245.8 -437.8L250.9 -435.9L256 -434L261.2 -432.2L266.5 -430.4L271.8 -428.7L277.2 -427.1L282.6 -425.4L288.1 -423.9L293.7 -422.4L299.3 -420.9L305 -419.5L310.8 -418.1L316.6 -416.8L322.5 -415.5L328.4 -414.3L334.5 -413.1L340.5 -412L346.7 -410.9L352.9 -409.9L359.1 -408.9L365.4 -407.9L371.8 -407.1L378.3 -406.2L384.8 -405.4L391.4 -404.7L398 -404L404.7 -403.4L411.4 -402.8L418.1 -402.2L424.9 -401.8L431.7 -401.4L438.5 -401L445.3 -400.7L452.2 -400.4L459.1 -400.2L466.1 -400.1L473 -400L480 -400L487 -400L493.9 -400.1L500.8 -400.2L507.7 -400.4L510.6 -400.6L510.4 -400L509.6 -397.6L509 -395.7L507.5 -390.7L507 -388.9L506.3 -386.4L505.9 -384.5L504.7 -379.4L504.4 -377.6L503.9 -375.1L503.6 -373.3L502.7 -368L502.5 -366.2L502.2 -363.8L502 -362L501.5 -356.5L501.4 -354.8L501.2 -352.5L501.2 -350.8L501 -346.9L499.9 -346.3L497.5 -344.8L492.9 -341.8L490.7 -340.1L486.4 -336.6L484.4 -334.7L480.5 -330.8L478.6 -328.8L475.1 -324.5L473.4 -322.3L471.9 -320L466.1 -320.1L459.1 -320.2L452.2 -320.4L445.3 -320.7L438.5 -321L431.7 -321.4L424.9 -321.8L418.1 -322.2L411.4 -322.8L404.7 -323.4L398 -324L391.4 -324.7L384.8 -325.4L378.3 -326.2L371.8 -327.1L365.4 -327.9L359.1 -328.9L352.9 -329.9L346.7 -330.9L340.5 -332L334.5 -333.1L328.4 -334.3L322.5 -335.5L316.6 -336.8L310.8 -338.1L305 -339.5L299.3 -340.9L293.7 -342.4L288.1 -343.9L282.6 -345.4L277.2 -347.1L271.8 -348.7L266.5 -350.4L261.2 -352.2L256 -354L250.9 -355.9L245.8 -357.8L240.9 -359.7L236 -361.7L231.2 -363.7L226.5 -365.8L221.9 -367.9L217.3 -370L212.9 -372.2L208.5 -374.4L204.2 -376.7L200 -379L200 -280L201 -277.5L202.3 -275L203.8 -272.6L205.7 -270.1L207.9 -267.7L210.4 -265.2L213.1 -262.8L216.2 -260.4L219.6 -258.1L223.3 -255.7L227.2 -253.3L231.5 -251L236 -248.7L240.7 -246.4L245.6 -244.2L250.7 -241.9L255.9 -239.8L261.4 -237.6L267 -235.5L272.8 -233.4L278.8 -231.4L285 -229.4L291.4 -227.4L298 -225.5L304.7 -223.6L311.6 -221.8L318.5 -220L325.6 -218.3L332.7 -216.7L340 -215.1L347.4 -213.6L354.9 -212.2L362.5 -210.8L370.2 -209.5L378.1 -208.2L386 -207L394 -205.9L401.9 -204.9L409.9 -203.9L417.8 -203.1L425.7 -202.4L433.5 -201.8L441.3 -201.2L449.1 -200.8L456.9 -200.4L457.6 -200.4L457.6 -120.3L455.2 -120.3L431 -121.3L407.4 -122.9L384.5 -125.2L362.2 -128.1L340.6 -131.6L319.7 -135.8L299.3 -140.7L279.7 -146.2L260.6 -152.3L242.2 -159.1L224.5 -166.5L207.8 -174.4L192.6 -182.6L178.8 -191L166.4 -199.8L155.6 -208.8L146.1 -218.1L138.1 -227.7L131.6 -237.6L126.5 -247.8L122.9 -258.2L120.7 -269L120 -280L120 -680L120.7 -690.9L122.9 -701.5L126.6 -711.8L131.7 -721.9L138.3 -731.7L146.4 -741.2L155.9 -750.5L166.9 -759.6L179.3 -768.3L193.3 -776.8L208.6 -785L225.5 -793L243.4 -800.5L261.9 -807.4L281 -813.6L300.7 -819.1L321 -824L341.9 -828.2L363.4 -831.8L385.5 -834.8L408.2 -837.1L431.5 -838.7L455.5 -839.7L480 -840L504.5 -839.7L528.5 -838.7L551.8 -837.1L574.5 -834.8L596.6 -831.8L618.1 -828.2L639 -824L659.3 -819.1L679 -813.6L698.1 -807.4L716.6 -800.5L734.5 -793L751.4 -785L766.7 -776.8L780.7 -768.3L793.1 -759.6L804.1 -750.5L813.6 -741.2L821.7 -731.7L828.3 -721.9L833.4 -711.8L837.1 -701.5L839.3 -690.9L840 -680ZM464.9 -599.2L480 -599L494.8 -599.2L509.7 -599.7L524.6 -600.6L539.4 -601.8L554.3 -603.4L569.2 -605.4L584.2 -607.7L599.1 -610.3L614.1 -613.3L629 -616.7L644 -620.4L659 -624.5L673.5 -628.8L686.8 -633.1L699.1 -637.5L710.2 -641.9L720.3 -646.4L729.2 -650.9L737.1 -655.4L743.9 -660.1L749.6 -664.7L754.1 -669.4L757.6 -674.2L760 -679L757.6 -683.8L754.2 -688.6L749.6 -693.3L743.9 -698L737.2 -702.6L729.4 -707.2L720.5 -711.8L710.4 -716.3L699.3 -720.8L687.2 -725.2L673.9 -729.6L659.5 -734L644.6 -738.2L629.7 -741.9L614.7 -745.4L599.8 -748.4L584.8 -751.2L569.9 -753.5L554.9 -755.5L539.9 -757.1L525 -758.4L510 -759.3L495 -759.8L480 -760L464.9 -759.8L449.8 -759.3L434.7 -758.4L419.7 -757.2L404.8 -755.6L389.9 -753.6L375 -751.3L360.2 -748.7L345.5 -745.7L330.8 -742.3L316.1 -738.6L301.5 -734.5L287.4 -730.2L274.4 -725.9L262.3 -721.5L251.3 -717L241.3 -712.5L232.4 -707.9L224.4 -703.2L217.5 -698.5L211.6 -693.7L206.7 -688.9L202.8 -684L200 -679L202.8 -674L206.7 -669.1L211.6 -664.3L217.5 -659.6L224.4 -654.9L232.4 -650.2L241.3 -645.7L251.3 -641.2L262.3 -636.8L274.4 -632.5L287.4 -628.2L301.5 -624L316.1 -620L330.8 -616.4L345.5 -613.1L360.2 -610.1L375 -607.5L389.9 -605.2L404.8 -603.3L419.7 -601.8L434.7 -600.6L449.8 -599.7L464.9 -599.2Z")

/**
 * The keyhole window runs from x 310 to 650 and y −490 to −230, so its centre is (480, −360). The
 * keyhole transforms below are built around that point.
 */
private val LOCK_BODY = svgPathData(
    "M216-640h528q56 0 56.5 23.5T800-584v448q0 56 -23.5 56.5T744-80H216q-56 0 -56.5 -23.5T160-136v-448q0 -56 23.5 -56.5T216-640ZM310-490h340v260H310Z").apply {
    // The inner rectangle is traced in the same direction as the outer outline, so the non-zero
    // fill rule would fill it solid; even-odd leaves it as a hole.
    fillType = PathFillType.EvenOdd   // body minus the keyhole window
}
/**
 * The keyhole is drawn through translate(480, −360), scale 0.66 and translate(−480, 500). Its
 * point (480, −500) maps to (0, 0), stays at (0, 0), then lands at (480, −360), the centre of the
 * body's window.
 */
private val LOCK_KEYHOLE = svgPathData(
    "M420-360h120l-23-129q20-10 31.5-29t11.5-42q0-33-23.5-56.5T480-640q-33 0-56.5 23.5T400-560q0 23 11.5 42t31.5 29l-23 129Z")

/**
 * Every NavLockIcon instance shares lockProgress, so all of them animate together. In the effect,
 * the ALIGN mode snaps straight to a rest state, ENTER first snaps to closed and then animates,
 * and SWITCH animates from wherever progress currently is.
 */
@Composable
fun NavLockIcon(selected: Boolean, color: Color, modifier: Modifier = Modifier) {
    // Progress 0 and progress 1 draw the same closed picture: at 0 the open tables give scale 1,
    // lift 0 and press 0, and at 1 the close tables give the same.
    val progress = lockProgress            // 0 and 1 closed, 0.5 open
    // When selected changes, the effect restarts and cancels any running animateTo, but the value
    // stays wherever it stopped. The branches below therefore first finish an interrupted half.
    LaunchedEffect(selected) {
        // Align to the current state without running the enter animation.
        when (NavIconMotion.enter(TAB_VAULT, selected)) {
            // The selected state rests at 0.5 (open) and the unselected state at 1 (closed);
            // returning here skips both animation branches.
            NavIconEnter.ALIGN ->                 { progress.snapTo(if (selected) OPEN_SETTLED else LOCK_SETTLED); return@LaunchedEffect }
            // With selected set, this snap lands above 0.5, so the opening branch below runs a 1
            // ms finish to 1, snaps to 0, and then plays the full 1000 ms open.
            NavIconEnter.ENTER -> progress.snapTo(LOCK_SETTLED)   // start from the closed rest state
            // Keeps the current value, so the animation continues from the interrupted position.
            NavIconEnter.SWITCH -> {}
        }
        // Both ifs are checked in sequence: the first leaves the value at 0.5, which then
        // satisfies the second, so an interrupted open flows straight into the close.
        if (!selected) {  // closing
            if (progress.value < OPEN_SETTLED) {  // finish a running open first
                // For example, a value of 0.3 gives (0.5 − 0.3) × 2000 = 400 ms, keeping the speed
                // the same as a full run.
                val fromOpen = (OPEN_SETTLED - progress.value) * LOCK_MS_PER_PROGRESS
                // coerceAtLeast(1) keeps the tween duration positive when the remaining distance
                // rounds to 0 ms, for example at 0.4999.
                progress.animateTo(OPEN_SETTLED, tween(fromOpen.toInt().coerceAtLeast(1), easing = LinearEasing))
            }
            // If the value is already 1, the duration computes to 0 and is raised to 1 ms, so the
            // close finishes with no visible motion. A value of 0.8 gets (1 − 0.8) × 2000 = 400
            // ms.
            if (progress.value >= OPEN_SETTLED) {  // play close animation
                val toClosed = (LOCK_SETTLED - progress.value) * LOCK_MS_PER_PROGRESS
                progress.animateTo(LOCK_SETTLED, tween(toClosed.toInt().coerceAtLeast(1), easing = LinearEasing))
            }
        } else {  // opening
            // Opening from the closing half cannot run backwards through the close tables, so the
            // close is first played to 1.
            if (progress.value > OPEN_SETTLED) { // finish a running close first
                val toClosed = (LOCK_SETTLED - progress.value) * LOCK_MS_PER_PROGRESS
                progress.animateTo(LOCK_SETTLED, tween(toClosed.toInt().coerceAtLeast(1), easing = LinearEasing))
                // Jumping from 1 to 0 changes nothing on screen, because both values draw the
                // closed state.
                progress.snapTo(0f)   // restart the open from 0
            }
            // If the value is exactly 0.5, for example a SWITCH while already open, neither
            // opening branch runs and the icon stays open.
            if (progress.value < OPEN_SETTLED) {  // play open animation
                val fromClosed = (OPEN_SETTLED - progress.value) * LOCK_MS_PER_PROGRESS
                progress.animateTo(OPEN_SETTLED, tween(fromClosed.toInt().coerceAtLeast(1), easing = LinearEasing))
            }
        }
    }
    // Reading progress.value inside the draw lambda makes the Canvas redraw on every animation
    // frame without recomposing.
    Canvas(modifier) { drawLockIcon(progress.value, color) }
}

/**
 * p ≤ 0.5 uses the open tables and p > 0.5 uses the close tables, so p = 0.5 reads the open tables
 * at t = 1: scale −1 and lift 1.
 */
private fun DrawScope.drawLockIcon(progress: Float, color: Color) {
    // Scales the 960-unit viewport to the canvas width.
    val s = size.width / LOCK_SPAN
    val p = progress.coerceIn(0f,1f)
    // For example, p = 0.3 gives t = 0.6, and p = 0.75 gives t = (0.75 − 0.5) × 2 = 0.5.
    val t = (if (p <= OPEN_SETTLED) p else p - OPEN_SETTLED) * 2f    // each half maps to 0..1
    // At p = 0.3, t = 0.6 falls exactly on an OPEN_T key, so sx = 0.
    val sx = if (p <= OPEN_SETTLED) sample(OPEN_T, OPEN_SCALE, t) else sample(CLOSE_T, CLOSE_SCALE, t)
    val lift = if (p <= OPEN_SETTLED) sample(OPEN_T, OPEN_LIFT, t) else sample(CLOSE_T, CLOSE_LIFT, t)
    val dy = if (p <= OPEN_SETTLED) sample(OPEN_T, OPEN_PRESS, t) else sample(CLOSE_T, CLOSE_PRESS, t)

    // Viewport point (480, −480) lands at (w/2, w/2). Both offsets are computed from the width.
    withTransform({ translate(left = size.width / 2f - 480f * s, top = size.width / 2f + 480f * s) }) {
        // Every nested group is scaled around the origin, so a translate must come before its
        // scale to position the group.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {        // root group
            // The casing is drawn first, and the lock body and shackle paint over it in the same
            // colour.
            drawPath(DATABASE_PATH, color)                               // casing
            withTransform({ translate(LOCK_DX, LOCK_DY) }) {
                withTransform({ scale(LOCK_SCALE, LOCK_SCALE, pivot = Offset.Zero) }) {
                    drawPath(LOCK_BODY, color)                           // lock body
                    // This translate is shared by the keyhole and shackle groups. The shackle's
                    // own translate(−480, 360) cancels it, so the shackle is drawn in lock-body
                    // coordinates.
                    withTransform({ translate(480f, -360f) }) {
                        withTransform({ scale(0.66f, 0.66f, pivot = Offset.Zero) }) {
                            withTransform({ translate(-480f, 500f) }) { drawPath(LOCK_KEYHOLE, color) }
                        }               // keyhole
                        withTransform({ translate(-480f, 360f) }) {
                            // The path is rebuilt on every frame, because sx, lift and dy change
                            // with progress.
                            val shackle = shacklePath(sx, lift, dy)                        // shackle
                            // The 150-unit stroke is in lock-body units, before the 0.51 scale.
                            // Butt caps make the stub ends stop flat at their y values.
                            drawPath(shackle, color, style = Stroke(width = LOCK_STROKE, cap = StrokeCap.Butt, join = StrokeJoin.Round))
                        }
                    }
                }
            }
        }
    }
}

// x is mirrored about x = 640 by sx.
private fun shacklePath(sx: Float, lift: Float, dy: Float): Path = Path().apply {
    // This mirrors about x = 640: with sx = −1, x(320) = 640 + (−320)(−1) = 960; with sx = 1
    // points are unchanged; with sx = 0 every point collapses to 640.
    fun x(v: Float) = 640f + (v - 640f) * sx
    // With lift = 1 the start is at y −720, the same as the next point, so the left stub has zero
    // length. With lift = 0 it runs 100 units, from −620 to −720.
    moveTo(x(320f), -620f - 100f * lift + dy)        // left stub, raised by lift
    lineTo(x(320f), -720f + dy)
    // the arch: four 45° arcs as quadratic Béziers, control point on the tangents
    val r = 160f; val cx = 480f; val cy = -720f; val h = 66.5f
    // Starting at π and stepping by π/4 four times ends at 2π. The midpoint 3π/2 gives y = −720 −
    // 160 = −880, the top of the arch.
    var a0 = Math.PI.toFloat()
    repeat(4) {
        val a1 = a0 + (Math.PI / 4).toFloat()
        val px1 = cx + r * cos(a0); val py1 = cy + r * sin(a0)
        val px2 = cx + r * cos(a1); val py2 = cy + r * sin(a1)
        // The control point is moved from the segment start by h along the tangent (−sin a, cos
        // a). It is mirrored and pressed the same way as the end points.
        quadraticTo(x(px1 - h * sin(a0)), py1 + h * cos(a0) + dy,
                    x(px2), py2 + dy)
        a0 = a1
    }
    // The right stub always runs back down 100 units. Only the left stub is shortened by lift.
    lineTo(x(640f), -620f + dy)                      // right stub, back to the casing
}

// ── Token tab ───────────────────────────────────────────────────────────────

private val PIN_CARD = svgPathData(
    "M160-160q-33 0-56.5-23.5T80-240v-480q0-33 23.5-56.5T160-800h640q33 0 56.5 23.5T880-720v480q0 33-23.5 56.5T800-160H160ZM160-240h640v-480H160v480Z").apply {
    // The inner rectangle spans x 160–800 and y −720 to −240, leaving an 80-unit border on every
    // side.
    fillType = PathFillType.EvenOdd   // card outline: outer minus inner rectangle
}

/**
 * The bars sit at y 6, 11 and 16 and are 2 units tall, so their centres are 7, 12 and 17. The
 * middle bar is centred on the zoom pivot (12, 12).
 */
private val MENU_BAR_Y = floatArrayOf(6f, 11f, 16f)

/**
 * Built once at initialisation; every person icon draws the same Path.
 */
private val PERSON_BODY = personBodyPath()

// ── Lock glyph ───────────────────────────────────────────────────────────────

private const val LOCK_BTN_SPAN = 840f

/**
 * The path spans x 160–800 and y −920 to −80.
 */
private val LOCK_BTN = svgPathData(
    "M240-80q-33 0-56.5-23.5T160-160v-400q0-33 23.5-56.5T240-640h40v-80q0-83 58.5-141.5T480-920q83 0 141.5 58.5T680-720v80h40q33 0 56.5 23.5T800-560v400q0 33-23.5 56.5T720-80H240Zm0-80h480v-400H240v400Zm296.5-143.5Q560-327 560-360t-23.5-56.5Q513-440 480-440t-56.5 23.5Q400-393 400-360t23.5 56.5Q447-280 480-280t56.5-23.5ZM360-640h240v-80q0-50-35-85t-85-35q-50 0-85 35t-35 85v80Z").apply {
    // Even-odd leaves the shackle opening and the round keyhole as holes in the filled body.
    fillType = PathFillType.EvenOdd
}

/**
 * A semantics description is added only when a non-null text is passed; with null, the glyph
 * carries no content description.
 */
@Composable
fun LockGlyph(color: Color, modifier: Modifier = Modifier, contentDescription: String? = null) {
    val a11y = if (contentDescription != null)
        modifier.semantics { this.contentDescription = contentDescription }
    else modifier
    Canvas(a11y) { drawLockGlyph(color) }
}

/**
 * The glyph is 840 units tall (−920 to −80), so dividing the width by 840 fits its full height
 * into a square canvas.
 */
private fun DrawScope.drawLockGlyph(color: Color) {
    val s = size.width / LOCK_BTN_SPAN
    // Maps the glyph's centre, (480, −500), to the centre of the canvas.
    withTransform({ translate(left = size.width / 2f - 480f * s, top = size.height / 2f + 500f * s) }) {
        withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawPath(LOCK_BTN, color) }
    }
}

// ── Cloud glyph ─────────────────────────────────────────────────────────────

@Composable
fun CloudGlyph(color: Color, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // Same optional-description pattern as LockGlyph.
    val a11y = if (contentDescription != null)
        modifier.semantics { this.contentDescription = contentDescription }
    else modifier
    Canvas(a11y) {
        // The cloud runs from x 40 to 920, 880 units wide, so its width fills the shorter side of
        // the canvas.
        val s = size.minDimension / CLOUD_SPAN
        withTransform({ translate(left = size.width / 2f - 480f * s, top = size.height / 2f + 480f * s) }) {
            withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawPath(CLOUD_PATH, color) }
        }
    }
}

/**
 * The refresh path spans 640 units on both axes (x 160–800, y −800 to −160).
 */
private const val REFRESH_SPAN = 640f

// Refresh arrow.
@Composable
fun RefreshGlyph(color: Color, modifier: Modifier = Modifier) {
    // Unlike the other glyphs, this one takes no content description, so any semantics must come
    // from the modifier.
    Canvas(modifier) {
        val s = size.minDimension / REFRESH_SPAN
        withTransform({ translate(left = size.width / 2f - 480f * s, top = size.height / 2f + 480f * s) }) {
            withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawPath(REFRESH_PATH, color) }
        }
    }
}

// Switch-user glyph: a person with a swap-arrows badge cut into the corner.
@Composable
fun SwitchUserGlyph(color: Color, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // Same optional-description pattern as the other glyphs.
    val a11y = if (contentDescription != null)
        modifier.semantics { this.contentDescription = contentDescription } else modifier
    Canvas(a11y) {
        // Scales by the width rather than the shorter side, in the 960-unit space of the person
        // path.
        val s = size.width / SWITCH_USER_SPAN
        withTransform({ translate(left = size.width / 2f - 480f * s, top = size.height / 2f + 480f * s) }) {
            withTransform({ scale(s, s, pivot = Offset.Zero) }) {
                // person, minus the badge area
                withTransform({ clipPath(SWITCH_USER_CUT, ClipOp.Difference) }) {
                    // The person is clipped by SWITCH_USER_CUT in difference mode, so the badge
                    // area stays empty and the arrows don't overlap the outline.
                    drawPath(SWITCH_USER_BODY, color)
                }
                // The arrows' centre (480, −440) maps to (462 + 0.55·480, 54 − 0.55·440) = (726,
                // −188). That is exactly the centre of the cut rectangle, ((534 + 918) / 2, (−314
                // − 62) / 2).
                withTransform({ translate(462f, 54f); scale(0.55f, 0.55f, pivot = Offset.Zero) }) {
                    drawPath(SWITCH_USER_ARROWS, color)     // swap-arrows badge
                }
            }
        }
    }
}

/**
 * Top-level properties initialise together when the file's class loads, so declaring these paths
 * below the functions that draw them is fine.
 */
private val REFRESH_PATH = svgPathData(
    "M480-160q-134 0-227-93t-93-227q0-134 93-227t227-93q69 0 132 28.5T720-690v-110h80v280H520v-80h168q-32-56-87.5-88T480-720q-100 0-170 70t-70 170q0 100 70 170t170 70q77 0 139-44t87-116h84q-28 106-114 173t-196 67Z")

/**
 * The save path spans x 120–840, the 720 units used as SAVE_SPAN.
 */
private val SAVE_PATH = svgPathData(
    "M840-680v480q0 33-23.5 56.5T760-120H200q-33 0-56.5-23.5T120-200v-560q0-33 23.5-56.5T200-840h480l160 160Zm-80 34L646-760H200v560h560v-446ZM565-275q35-35 35-85t-35-85q-35-35-85-35t-85 35q-35 35-35 85t35 85q35 35 85 35t85-35ZM240-560h360v-160H240v160Zm-40-86v446-560 114Z")

private val CLOUD_PATH = svgPathData(
    "M260-160q-91 0-155.5-63T40-377q0-78 47-139t123-78q25-92 100-149t170-57q117 0 198.5 81.5T760-520q69 8 114.5 59.5T920-340q0 75-52.5 127.5T740-160H260Zm0-80h480q42 0 71-29t29-71q0-42-29-71t-71-29h-60v-80q0-83-58.5-141.5T480-720q-83 0-141.5 58.5T280-520h-20q-58 0-99 41t-41 99q0 58 41 99t99 41Zm220-240Z")

/**
 * The link path spans x 80–880, the 800 units used as LINK_SPAN.
 */
private val LINK_PATH = svgPathData(
    "M440-280H280q-83 0-141.5-58.5T80-480q0-83 58.5-141.5T280-680h160v80H280q-50 0-85 35t-35 85q0 50 35 85t85 35h160v80ZM320-440v-80h320v80H320Zm200 160v-80h160q50 0 85-35t35-85q0-50-35-85t-85-35H520v-80h160q83 0 141.5 58.5T880-480q0 83-58.5 141.5T680-280H520Z")

// ── Switch-user glyph parts ─────────────────────────────────────────────────
private const val SWITCH_USER_SPAN = 960f              // viewport width
/**
 * The head ends with a second, inner circle and the body with an inner outline. Both become holes
 * under even-odd, so the person is drawn as an outline.
 */
private val SWITCH_USER_BODY = svgPathData(
    "M367-527q-47-47-47-113t47-113q47-47 113-47t113 47q47 47 47 113t-47 113q-47 47-113 47t-113-47ZM160-160v-112q0-34 17.5-62.5T224-378q62-31 126-46.5T480-440q66 0 130 15.5T736-378q29 15 46.5 43.5T800-272v112H160Zm80-80h480v-32q0-11-5.5-20T700-306q-54-27-109-40.5T480-360q-56 0-111 13.5T260-306q-9 5-14.5 14t-5.5 20v32Zm296.5-343.5Q560-607 560-640t-23.5-56.5Q513-720 480-720t-56.5 23.5Q400-673 400-640t23.5 56.5Q447-560 480-560t56.5-23.5Z").apply {
    fillType = PathFillType.EvenOdd
}

// Rounded rectangle cleared out of the body for the badge.
private val SWITCH_USER_CUT = Path().apply {
    // The rectangle's corner radius is 38 on both axes, in the 960-unit viewport space.
    addRoundRect(RoundRect(534f, -314f, 918f, -62f, CornerRadius(38f, 38f)))
}

private val SWITCH_USER_ARROWS = svgPathData(
    "M360-280l56-56-62-62h252l-62 62 56 56 160-160-160-160-56 56 64 66H352l64-66-56-56-160 160 160 160Z")

// Progress at which each of the three PIN positions swaps between dot and digit.
private val PIN_CUTS = floatArrayOf(0.25f, 0.5f, 0.75f)

/**
 * Whether a position shows a digit depends only on p and pinToDigits, so redrawing at any progress
 * yields a consistent mix of dots and digits.
 */
private fun DrawScope.drawTokenIcon(progress: Float, color: Color) {
    // The token icon uses the same 960-unit centring as the lock icon: viewport point (480, −480)
    // lands at (w/2, w/2).
    val s = size.width / PIN_SPAN
    val p = progress.coerceIn(0f, 1f)
    withTransform({ translate(left = size.width / 2f - 480f * s, top = size.width / 2f + 480f * s) }) {
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            drawPath(PIN_CARD, color)
            // A position shows its digit when p is at or above its cut. While filling at p = 0.6,
            // positions 0 and 1 show digits and position 2 a dot. While reverting at p = 0.6,
            // position 0 (cut 0.75) already shows a dot and positions 1 and 2 still show digits.
            repeat(3) { k ->
                // digits fill in left to right, and revert right to left
                val showDigit = p >= (if (pinToDigits) PIN_CUTS[k] else PIN_CUTS[2 - k])
                // The digit paths are drawn 14 units to the right of their own coordinates; the
                // dots use the centres in PIN_DOTS_X at y −480 with radius 60.
                if (showDigit) withTransform({ translate(14f, 0f) }) { drawPath(PIN_DIGITS[k], color) }
                else drawCircle(color, 60f, Offset(PIN_DOTS_X[k], -480f))
            }
        }
    }
}

// ── Menu glyph ──────────────────────────────────────────────────────────────

// Menu glyph that bounces whenever tick changes to a positive value.
@Composable
fun MenuGlyph(color: Color, tick: Int, modifier: Modifier = Modifier) {
    // menuZoom is top-level, so every MenuGlyph shares one bounce.
    val zoom = menuZoom
    LaunchedEffect(tick) {
        // Zero or negative ticks, including a starting value of 0, only reset the scale and never
        // bounce.
        if (tick <= 0) { zoom.snapTo(1f); return@LaunchedEffect }
        // Snapping first restarts the bounce from rest, even if the previous bounce was cut off
        // part-way.
        zoom.snapTo(1f)
        // The target equals the start value, so all the motion comes from the keyframes.
        zoom.animateTo(1f, keyframes {       // dip to 0.78, overshoot to 1.15, settle at 1
            durationMillis = MENU_MS
            // Each easing applies to the segment that starts at its keyframe. The last frame, at
            // 400 ms, matches durationMillis, so the bounce ends exactly at rest.
            1f    at 0   with CubicBezierEasing(0.6f, 0.62f, 0.7f, 1f)
            0.78f at 100 with CubicBezierEasing(0.6f, 0.62f, 0.7f, 1f)
            1.15f at 250 with CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
            1f    at 400
        })
    }
    Canvas(modifier) { drawMenuIcon(zoom.value, color) }
}

private fun DrawScope.drawMenuIcon(zoom: Float, color: Color) {
    // The menu uses a 24-unit viewport with positive y, so a 48 px canvas gives a scale of 2.
    val s = size.minDimension / MENU_SPAN
    // Viewport point (12, 12) lands on the canvas centre.
    withTransform({ translate(left = size.width / 2f - 12f * s, top = size.height / 2f - 12f * s) }) {
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // Zooming around (12, 12) keeps the bars centred while they shrink and grow.
            withTransform({ scale(zoom, zoom, pivot = Offset(12f, 12f)) }) {
                // Each bar runs from x 3 to x 21, 18 units wide and 2 units tall.
                for (y in MENU_BAR_Y) drawRect(color, Offset(3f, y), Size(18f, 2f))
            }
        }
    }
}

private const val MENU_SPAN = 24f    // icon viewport width
/**
 * The person icon's bounce also uses this duration, so both bounces have the same length.
 */
private const val MENU_MS = 400

/**
 * This value lives for as long as the process, so a new MenuGlyph starts at whatever zoom the last
 * one left.
 */
private val menuZoom = Animatable(1f)

@Composable
fun NavTokenIcon(selected: Boolean, color: Color, modifier: Modifier = Modifier) {
    // All NavTokenIcon instances share pinProgress and pinToDigits.
    LaunchedEffect(selected) {
        when (NavIconMotion.enter(TAB_TOKEN, selected)) {
            NavIconEnter.ALIGN -> {                     // align, no animation
                // pinToDigits is set before the progress moves, so the first redrawn frame already
                // uses the matching cut order.
                pinToDigits = selected
                pinProgress.snapTo(if (!selected) 0f else 1f)
            }
            // The tween always lasts PIN_MS, whatever the distance, so going from 0.4 to 1 also
            // takes 1000 ms.
            NavIconEnter.ENTER, NavIconEnter.SWITCH -> {
                pinToDigits = selected
                pinProgress.animateTo(if (!selected) 0f else 1f,
                        tween(durationMillis = PIN_MS, easing = LinearEasing))
            }
        }
    }
    Canvas(modifier) { drawTokenIcon(pinProgress.value, color) }
}
/**
 * pinToDigits is a plain variable, not Compose state. The Canvas sees a new value only when a
 * pinProgress change causes a redraw.
 */
private var pinToDigits = false
/**
 * Starting at 0 draws the closed lock, the same picture as 1.
 */
private val lockProgress = Animatable(0f)
/**
 * Starting at 0 draws three dots.
 */
private val pinProgress = Animatable(0f)
private val personZoom = Animatable(1f)   // bounce scale, rests at 1

/**
 * The card spans x 80–880, but the scale uses the full 960-unit width.
 */
private const val PIN_SPAN = 960f                // viewport width
private const val PIN_MS = 1000

// Centres of the three PIN dots.
private val PIN_DOTS_X = floatArrayOf(267f, 475f, 693f)

/**
 * Index k must line up with PIN_DOTS_X[k] and with the cut chosen for k in drawTokenIcon. Each
 * string is parsed once.
 */
private val PIN_DIGITS = listOf(
    "M260-360h46v-240h-36l-70 50 24 36 36-26v180Z",
    "M384-360h156v-40h-94l-2-2q21-20 34.5-34t21.5-22q18-18 27-36t9-38q0-29-22-48.5T458-600q-26 0-47 15t-29 39l40 16q5-13 14.5-20.5T458-558q15 0 24.5 8t9.5 20q0 11-4 20.5T470-486l-32 32-54 54v40Z",
    "M680-360q36 0 58-20t22-52q0-18-10-32t-28-22v-2q14-8 22-20.5t8-29.5q0-27-21-44.5T678-600q-25 0-46.5 14.5T604-550l40 16q4-12 13-19t21-7q13 0 21.5 7.5T708-534q0 14-10 22t-26 8h-18v40h20q20 0 31 8t11 22q0 13-11 22.5t-25 9.5q-17 0-26-7.5T638-436l-40 16q7 29 28.5 44.5T680-360Z"
).map { svgPathData(it) }

// ── Person tab ──────────────────────────────────────────────────────────────

@Composable
fun NavPersonIcon(selected: Boolean, color: Color, modifier: Modifier = Modifier) {
    // All person icons share personZoom.
    LaunchedEffect(selected) {
        // enter is called on every change of selected, including the deselecting case that returns
        // early below.
        val mode = NavIconMotion.enter(TAB_MINE, selected)
        // Snapping to 1 on every change cancels a running bounce and leaves the icon at rest.
        personZoom.snapTo(1f)                       // scale rest state = 1
        // align -> settled; enter/switch -> same bounce sequence as menu
        if (!selected || mode == NavIconEnter.ALIGN) return@LaunchedEffect
        // Only a select with the ENTER or SWITCH mode reaches this bounce; deselecting never does.
        personZoom.animateTo(1f, keyframes {
            durationMillis = MENU_MS
            1f    at 0   with CubicBezierEasing(0.6f, 0.62f, 0.7f, 1f)
            0.78f at 100 with CubicBezierEasing(0.6f, 0.62f, 0.7f, 1f)
            1.15f at 250 with CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
            1f    at 400
        })
    }
    Canvas(modifier) { drawPersonIcon(personZoom.value, color) }
}

private fun DrawScope.drawPersonIcon(zoom: Float, color: Color) {
    // The figure occupies x 4–20 and y 4–20 of a 24-unit viewport. Dividing by 19 makes its 16
    // units fill 16/19 ≈ 84% of the width.
    val s = size.width / PERSON_SPAN
    // Both axes use the same offset taken from the width, which maps (12, 12) to (w/2, w/2).
    val off = size.width / 2f - 12f * s
    withTransform({ translate(left = off, top = off) }) {
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            withTransform({ scale(zoom, zoom, pivot = Offset(12f, 12f)) }) {
                // The head circle, radius 4 at (12, 8), spans y 4 to 12, leaving a 2-unit gap
                // above the shoulders at y 14.
                drawCircle(color, 4f, Offset(12f, 8f))
                drawPath(PERSON_BODY, color)
            }
        }
    }
}

private const val PERSON_SPAN = 19.0f

// Shoulders below the head circle, in a 24-unit viewport.
private fun personBodyPath(): Path = Path().apply {
    moveTo(12f, 14f)
    // Draws from the neck point (12, 14) down to the left shoulder edge at (4, 18); the closing
    // curve mirrors it on the right.
    cubicTo(9.33f, 14f, 4f, 15.34f, 4f, 18f)
    lineTo(4f, 20f)
    lineTo(20f, 20f)
    lineTo(20f, 18f)
    cubicTo(20f, 15.34f, 14.67f, 14f, 12f, 14f)
    close()
}

// ── Save and link glyphs ────────────────────────────────────────────────────

@Composable
fun SaveGlyph(color: Color, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // Same optional-description pattern as the other glyphs.
    val a11y = if (contentDescription != null)
        modifier.semantics { this.contentDescription = contentDescription } else modifier
    Canvas(a11y) {
        // The save path's 720-unit width fills the shorter side of the canvas.
        val s = size.minDimension / SAVE_SPAN
        withTransform({ translate(left = size.width / 2f - 480f * s, top = size.height / 2f + 480f * s) }) {
            withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawPath(SAVE_PATH, color) }
        }
    }
}
/**
 * Each span is the extent of its path on the widest axis, so the glyph fills the shorter canvas
 * side.
 */
private const val CLOUD_SPAN = 880f
private const val SAVE_SPAN = 720f
private const val LINK_SPAN = 800f

/**
 * Same optional-description pattern as the other glyphs.
 */
@Composable
fun LinkGlyph(color: Color, modifier: Modifier = Modifier, contentDescription: String? = null) {
    val a11y = if (contentDescription != null)
        modifier.semantics { this.contentDescription = contentDescription } else modifier
    Canvas(a11y) {
        // The link path's 800-unit width fills the shorter side of the canvas.
        val s = size.minDimension / LINK_SPAN
        withTransform({ translate(left = size.width / 2f - 480f * s, top = size.height / 2f + 480f * s) }) {
            withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawPath(LINK_PATH, color) }
        }
    }
}

// svgPathData parser ─────────────────────────────────────────────────────
// Minimal SVG path-data parser: M, L, H, V, C, S, Q, T and Z, absolute and
// relative. Any other command letter closes the current subpath.
fun svgPathData(d: String): Path {
    // Spaces are put around every command letter and before any minus sign that follows a digit.
    // For example, "M160-160q-33 0" becomes the tokens M, 160, −160, q, −33, 0. Only spaces
    // separate tokens.
    val tokens = Regex("([MmLlHhVvCcSsQqTtZz])").replace(d) { " ${it.value} " }
        .replace(Regex("(?<=\\d)(?=-)"), " ")
        .split(' ').filter { it.isNotEmpty() }
    // The Path is built with the default non-zero fill rule; callers set even-odd afterwards where
    // holes are needed.
    val path = Path()
    // cx, cy hold the current point, and sx, sy the start of the subpath, which Z returns to.
    var cx = 0f; var cy = 0f; var sx = 0f; var sy = 0f
    // pcx, pcy hold the last control point, which S and T reflect. After a command with no control
    // point it equals the current point, so the reflection is the current point itself.
    var i = 0; var cmd = ' '; var pcx = 0f; var pcy = 0f
    // Consumes the next token. Running out of tokens throws IndexOutOfBoundsException, and a
    // non-numeric token throws NumberFormatException.
    fun n(): Float = tokens[i++].toFloat()
    while (i < tokens.size) {
        val tok = tokens[i]
        // When the token is a number, the previous command repeats with the new arguments, so "L1
        // 2 3 4" draws two lines.
        if (tok.length == 1 && tok[0].isLetter()) { cmd = tok[0]; i++ }
        // rel tells whether the command is lowercase; abs holds its lowercase form, so the switch
        // below handles both cases.
        val rel = cmd.isLowerCase(); val abs = cmd.lowercaseChar()
        when (abs) {
            'm' -> { val x = n(); val y = n(); val ax = if (rel) cx + x else x; val ay = if (rel) cy + y else y
                     // After a moveto, any further coordinate pairs are linetos, as SVG requires,
                     // so cmd is switched to L or l.
                     path.moveTo(ax, ay); cx = ax; cy = ay; sx = ax; sy = ay; pcx = ax; pcy = ay; cmd = if (rel) 'l' else 'L' }
            'l' -> { val x = n(); val y = n(); val ax = if (rel) cx + x else x; val ay = if (rel) cy + y else y
                     path.lineTo(ax, ay); pcx = ax; pcy = ay; cx = ax; cy = ay }
            'h' -> { val x = n(); val ax = if (rel) cx + x else x; path.lineTo(ax, cy); pcx = ax; pcy = cy; cx = ax }
            'v' -> { val y = n(); val ay = if (rel) cy + y else y; path.lineTo(cx, ay); pcx = cx; pcy = ay; cy = ay }
            'c' -> { val x1 = n(); val y1 = n(); val x2 = n(); val y2 = n(); val x = n(); val y = n()
                     // Every relative argument is offset from the point before this segment, so cx
                     // and cy are updated only after all three points are resolved.
                     val ax2 = if (rel) cx + x2 else x2; val ay2 = if (rel) cy + y2 else y2
                     val ax = if (rel) cx + x else x;    val ay = if (rel) cy + y else y
                     val ax1 = if (rel) cx + x1 else x1; val ay1 = if (rel) cy + y1 else y1
                     // The second control point is kept so that a following S can reflect it.
                     path.cubicTo(ax1, ay1, ax2, ay2, ax, ay); pcx = ax2; pcy = ay2; cx = ax; cy = ay }
            's' -> { val x2 = n(); val y2 = n(); val x = n(); val y = n()
                     val ax2 = if (rel) cx + x2 else x2; val ay2 = if (rel) cy + y2 else y2
                     val ax = if (rel) cx + x else x;    val ay = if (rel) cy + y else y
                     // The first control point is the previous one reflected through the current
                     // point. With cx = 100 and pcx = 80, it is 2·100 − 80 = 120.
                     path.cubicTo(2 * cx - pcx, 2 * cy - pcy, ax2, ay2, ax, ay); pcx = ax2; pcy = ay2; cx = ax; cy = ay }
            'q' -> { val x1 = n(); val y1 = n(); val x = n(); val y = n()
                     val ax = if (rel) cx + x else x; val ay = if (rel) cy + y else y
                     val ax1 = if (rel) cx + x1 else x1; val ay1 = if (rel) cy + y1 else y1
                     // The quadratic's single control point is kept so that a following T can
                     // reflect it.
                     path.quadraticTo(ax1, ay1, ax, ay); pcx = ax1; pcy = ay1; cx = ax; cy = ay }
            't' -> { val x = n(); val y = n()
                     val ax = if (rel) cx + x else x; val ay = if (rel) cy + y else y
                     // Same reflection as S, but for the quadratic control point. The reflected
                     // point becomes the new stored control point, so T runs can chain.
                     val rx = 2 * cx - pcx; val ry = 2 * cy - pcy
                     path.quadraticTo(rx, ry, ax, ay); pcx = rx; pcy = ry; cx = ax; cy = ay }
            else -> { path.close(); cx = sx; cy = sy; pcx = cx; pcy = cy }
        }
    }
    // The caller owns the returned Path and may change it, as the .apply blocks that set fillType
    // do.
    return path
}

// Piecewise-linear lookup of t in a keyframe table.
private fun sample(keys: FloatArray, vals: FloatArray, t: Float): Float {
    // Below the first key, the first value is held.
    if (t <= keys[0]) return vals[0]
    val last = keys.size - 1
    // At or past the last key, the last value is held.
    if (t >= keys[last]) return vals[last]
    // A linear scan finds the first segment whose end key is at or above t.
    for (seg in 0 until last) {
        if (t <= keys[seg + 1]) {
            // With CLOSE_T and t = 0.8, the segment is 0.685185 to 0.907407, so f ≈ 0.517 and the
            // press is 0 + 100·0.517 ≈ 51.7.
            val f = (t - keys[seg]) / (keys[seg + 1] - keys[seg])
            // When a segment has equal or descending keys, its start value is returned, so f is
            // never used after a zero-width division.
            return if (keys[seg + 1] <= keys[seg]) vals[seg] else vals[seg] + (vals[seg + 1] - vals[seg]) * f
        }
    }
    return vals[last]
}
