package com.solvevel.shared.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/*
 * Theme toggle icon: sun (light), moon (dark) and their "A" (auto) variants,
 * drawn in a 24×24 viewBox and morphed over 1 s between states.
 */

/** Maps the theme mode (0 auto, 1 light, 2 dark) to the icon state; auto shows the A variant of the system theme. */
fun themeVisOf(mode: Int, systemDark: Boolean): ThemeVis = when (mode) {
    // Any mode other than 1 or 2 is treated as auto.
    1 -> ThemeVis.LIGHT
    2 -> ThemeVis.DARK
    else -> if (systemDark) ThemeVis.DARK_A else ThemeVis.LIGHT_A
}

// Rendered size of the icon.
val THEME_ICON_SIZE: Dp = 20.dp

// Total morph duration (ms).
private const val TT_TOTAL_MS = 1000

// ── Easings ───────────────────────────────────────────
private val TTEaseStd = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
private val TTEaseOutCubic = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)
private val TTEaseInOut = CubicBezierEasing(0.645f, 0.045f, 0.355f, 1f)
private val TTEaseCross = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
private val TTEaseInCubic = CubicBezierEasing(0.55f, 0.055f, 0.675f, 0.19f)
private val TTEaseRayIn = CubicBezierEasing(0.8f, 0f, 0.6f, 1f)           // ray exit

// ── Path primitives (24-unit viewBox coords) ─────────

/** Dark-theme A, top right beside the moon (even-odd so the counter stays open). */
private val TT_A_DARK: Path = Path().apply {
    fillType = PathFillType.EvenOdd
    moveTo(16f, 4.6f); lineTo(17f, 4.6f); lineTo(18.95f, 10.4f); lineTo(17.65f, 10.4f)
    lineTo(17.18f, 9f); lineTo(15.82f, 9f); lineTo(15.35f, 10.4f); lineTo(14.05f, 10.4f); close()
    moveTo(16.12f, 8.1f); lineTo(16.88f, 8.1f); lineTo(16.5f, 6.98f); close()
}

/** Light-theme A, centred in the sun disc. */
private val TT_A_LIGHT: Path = Path().apply {
    fillType = PathFillType.EvenOdd
    moveTo(11.5f, 9.1f); lineTo(12.5f, 9.1f); lineTo(14.45f, 14.9f); lineTo(13.15f, 14.9f)
    lineTo(12.68f, 13.5f); lineTo(11.32f, 13.5f); lineTo(10.85f, 14.9f); lineTo(9.55f, 14.9f); close()
    moveTo(11.62f, 12.6f); lineTo(12.38f, 12.6f); lineTo(12f, 11.48f); close()
}

/** Sun disc with the light-theme A cut out (even-odd fill). */
private val TT_SUN_WITH_A: Path = Path().apply { fillType = PathFillType.EvenOdd; addOval(Rect(5.5f, 5.5f, 18.5f, 18.5f)); addPath(TT_A_LIGHT) }


// =====================================================
//  MORPH MACHINERY
// =====================================================

/** Ease-remapped phase in [0,1] for a transition. */
private fun ttPhase(tMs: Float, delay: Float, dur: Float, e: Easing): Float {
    // Clamped, so the phase is 0 before the delay and 1 once delay + dur has passed. For example,
    // tMs 650, delay 500 and dur 300 give x = 0.5 before easing. All callers pass dur > 0.
    val x = ((tMs - delay) / dur).coerceIn(0f, 1f)
    return e.transform(x)
}

// Clip regions for writing/erasing the dark-theme A strokes.
private val TT_DA_L = ttPoly(floatArrayOf(18.19f,2f), floatArrayOf(16.5f,6.98f), floatArrayOf(16.12f,8.1f), floatArrayOf(15.82f,9f), floatArrayOf(15.35f,10.4f), floatArrayOf(15.35f,12f), floatArrayOf(10f,12f), floatArrayOf(10f,2f))
private val TT_DA_R = ttPoly(floatArrayOf(14.81f,2f), floatArrayOf(16.5f,6.98f), floatArrayOf(16.88f,8.1f), floatArrayOf(17.18f,9f), floatArrayOf(17.65f,10.4f), floatArrayOf(17.65f,12f), floatArrayOf(26f,12f), floatArrayOf(26f,2f))
/**
 * Crossbar band between the counter's base (y 8.1) and the crossbar's bottom edge (y 9).
 */
private val TT_DA_T = ttPoly(floatArrayOf(16.12f,8.1f), floatArrayOf(16.88f,8.1f), floatArrayOf(17.18f,9f), floatArrayOf(15.82f,9f))
// Clip regions for erasing the light-theme A.
private val TT_LA_C1 = ttPoly(floatArrayOf(11.32f,13.5f), floatArrayOf(12.68f,13.5f), floatArrayOf(12.38f,12.6f), floatArrayOf(11.62f,12.6f))
/**
 * C2 covers the right half (x 12–15.5) and C3 the left half, so each leg's stroke stays on its own
 * side.
 */
private val TT_LA_C2 = ttPoly(floatArrayOf(12f,8.6f), floatArrayOf(15.5f,8.6f), floatArrayOf(15.5f,15.4f), floatArrayOf(12f,15.4f))
private val TT_LA_C3 = ttPoly(floatArrayOf(8.5f,8.6f), floatArrayOf(12f,8.6f), floatArrayOf(12f,15.4f), floatArrayOf(8.5f,15.4f))
// Clip regions for carving the A out of the shrinking moon (and filling it back).
private val TT_RV_A0 = ttPoly(floatArrayOf(11.5f,9.1f), floatArrayOf(12.15f,9.1f), floatArrayOf(12.15f,11.48f), floatArrayOf(12f,11.48f), floatArrayOf(11.62f,12.6f), floatArrayOf(11.32f,13.5f), floatArrayOf(10.85f,14.9f), floatArrayOf(9.55f,14.9f))
/**
 * The two leg regions overlap by 0.3 units (x 11.85–12.15) at the apex, so no seam is left between
 * them.
 */
private val TT_RV_A1 = ttPoly(floatArrayOf(12.5f,9.1f), floatArrayOf(11.85f,9.1f), floatArrayOf(11.85f,11.48f), floatArrayOf(12f,11.48f), floatArrayOf(12.38f,12.6f), floatArrayOf(12.68f,13.5f), floatArrayOf(13.15f,14.9f), floatArrayOf(14.45f,14.9f))
private val TT_RV_A2 = ttPoly(floatArrayOf(11.47f,12.6f), floatArrayOf(12.53f,12.6f), floatArrayOf(12.83f,13.5f), floatArrayOf(11.17f,13.5f))

/** 一笔线段：(x1,y1)→(x2,y2)，线宽 w，端帽 cap（24 单位画布坐标）。 */
private data class TTStroke(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val w: Float, val cap: StrokeCap)

// Per-stroke schedules (ms) for write, erase, carve and uncarve.
private val TT_WRITE = listOf(
    TTStroke(16.60f,4.60f,14.60f,10.50f,1.6f,StrokeCap.Round),
    TTStroke(16.40f,4.60f,18.40f,10.50f,1.6f,StrokeCap.Round),
    TTStroke(15.82f,8.55f,17.18f,8.55f,1.6f,StrokeCap.Butt))
private val TT_WRITE_REGIONS = listOf(TT_DA_L, TT_DA_R, TT_DA_T)
/**
 * Each stroke starts 40 ms after the previous one ends (300 → 340, 640 → 680). The last one ends
 * at 1000 ms, the full duration.
 */
private val TT_WRITE_DELAY = floatArrayOf(0f, 340f, 680f)
private val TT_WRITE_DUR = floatArrayOf(300f, 300f, 320f)
private val TT_ERASE = listOf(
    TTStroke(12.68f,13.05f,11.32f,13.05f,1.5f,StrokeCap.Butt),
    TTStroke(13.90f,15.35f,12.25f,9.05f,2.4f,StrokeCap.Round),
    TTStroke(10.10f,15.35f,11.75f,9.05f,2.4f,StrokeCap.Round))
private val TT_ERASE_REGIONS = listOf(TT_LA_C1, TT_LA_C2, TT_LA_C3)
/**
 * There is the same 40 ms gap between strokes here, and this schedule also ends at 1000 ms.
 */
private val TT_ERASE_DELAY = floatArrayOf(0f, 360f, 700f)
private val TT_ERASE_DUR = floatArrayOf(320f, 300f, 300f)
private val TT_CARVE = listOf(
    TTStroke(11.75f,8.90f,10.10f,15.35f,2.4f,StrokeCap.Round),
    TTStroke(12.25f,8.90f,13.90f,15.35f,2.4f,StrokeCap.Round),
    TTStroke(11.00f,13.05f,13.00f,13.05f,1.5f,StrokeCap.Butt))
private val TT_CARVE_REGIONS = listOf(TT_RV_A0, TT_RV_A1, TT_RV_A2)
/**
 * Carving waits until the notch has slid out at 500 ms, and its last stroke ends at 860 + 140 =
 * 1000 ms.
 */
private val TT_CARVE_DELAY = floatArrayOf(500f, 680f, 860f)
private val TT_CARVE_DUR = floatArrayOf(160f, 160f, 140f)
private val TT_UNCARVE = listOf(
    TTStroke(11.00f,13.05f,13.00f,13.05f,1.5f,StrokeCap.Butt),
    TTStroke(12.25f,8.90f,13.90f,15.35f,2.4f,StrokeCap.Round),
    TTStroke(11.75f,8.90f,10.10f,15.35f,2.4f,StrokeCap.Round))
private val TT_UNCARVE_REGIONS = listOf(TT_RV_A2, TT_RV_A1, TT_RV_A0)
/**
 * Uncarving ends at 340 + 160 = 500 ms, when the notch begins sliding in.
 */
private val TT_UNCARVE_DELAY = floatArrayOf(0f, 160f, 340f)
private val TT_UNCARVE_DUR = floatArrayOf(140f, 160f, 160f)

/** Closed polygon through the given points. */
private fun ttPoly(vararg pts: FloatArray): Path = Path().apply { moveTo(pts[0][0], pts[0][1]); for (i in 1 until pts.size) { val q = pts[i]; lineTo(q[0], q[1]) }; close() }

/** Sun ray i (at 45°·i), scaled by s. */
private fun DrawScope.ttRay(i: Int, s: Float, tint: Color) {
    // Skipping near-zero rays avoids drawing a stray round-cap dot at the sun's centre.
    if (s <= 0.01f) return
    // The ray runs from radius 8.5·s to 10·s with width 2·s. Because canvas y points down, i = 2
    // (90°) points straight down.
    val ang = (i * 45.0) * PI / 180.0
    val cx = cos(ang).toFloat(); val cy = sin(ang).toFloat()
    drawLine(tint, Offset(12f + 8.5f * s * cx, 12f + 8.5f * s * cy),
        Offset(12f + 10f * s * cx, 12f + 10f * s * cy), 2f * s, StrokeCap.Round)
}

/** Moon: disc of radius diskR at (12,12) with a notch of radius 5.4 at (cx,cy) cleared out. */
private fun DrawScope.ttMoon(diskR: Float, cx: Float, cy: Float, tint: Color) {
    drawCircle(tint, diskR, Offset(12f, 12f))
    // Clear wipes everything drawn earlier on the layer, so the disc must be drawn first. At
    // (16.5, 7.5) the notch centre is about 6.36 from (12,12).
    drawCircle(Color.Black, 5.4f, Offset(cx, cy), blendMode = BlendMode.Clear)
}

/** Draws the stroke from (x1,y1) toward (x2,y2) up to progress p; clear erases instead of painting. */
private fun DrawScope.ttStrokeTip(st: TTStroke, p: Float, color: Color, clear: Boolean) {
    // A zero-length line with a round cap would still show a dot.
    if (p <= 0f) return
    val ex = st.x1 + (st.x2 - st.x1) * p
    val ey = st.y1 + (st.y2 - st.y1) * p
    // With Clear, the colour is ignored and the stroke erases what lies under it.
    drawLine(color, Offset(st.x1, st.y1), Offset(ex, ey), st.w, st.cap, blendMode = if (clear) BlendMode.Clear else BlendMode.SrcOver)
}

/** Draw a single static state. */
private fun DrawScope.ttDrawStatic(state: ThemeVis, tint: Color) {
    when (state) {
        ThemeVis.LIGHT -> { for (i in 0 until 8) ttRay(i, 1f, tint); drawCircle(tint, 6.5f, Offset(12f, 12f)) }
        ThemeVis.LIGHT_A -> { for (i in 0 until 8) ttRay(i, 1f, tint); drawPath(TT_SUN_WITH_A, tint) }
        ThemeVis.DARK -> ttMoon(9f, 16.5f, 7.5f, tint)
        ThemeVis.DARK_A -> { ttMoon(9f, 16.5f, 7.5f, tint); drawPath(TT_A_DARK, tint) }
    }
}

/** Draw the morph BETWEEN two states at raw normalized t∈[0,1]. */
private fun DrawScope.ttDrawTransition(from: ThemeVis, to: ThemeVis, t: Float, tint: Color) {
    // The stroke and ray schedules are in ms, so t is scaled up to match them.
    val tMs = t * TT_TOTAL_MS
    when (from to to) {
        (ThemeVis.LIGHT to ThemeVis.DARK) -> {                       // rays retract, then the notch slides in
            // 28.571 ≈ 200/7, so ray 7 starts at 200 ms and every ray has retracted by 500 ms.
            for (i in 0 until 8) ttRay(i, 1f - ttPhase(tMs, i * 28.571f, 300f, TTEaseStd), tint)
            val p = ttPhase(tMs, 500f, 500f, TTEaseOutCubic)
            val dx = (1f - p) * 9f; val dy = -dx
            // 9 · 0.7222 = 6.5, the sun radius. At p = 0 the notch sits at (25.5, -1.5), about
            // 19.1 from the centre, which is beyond 6.5 + 5.4, so nothing is cut yet.
            ttMoon(9f * (0.7222f + 0.2778f * p), 16.5f + dx, 7.5f + dy, tint)
        }
        (ThemeVis.DARK to ThemeVis.LIGHT) -> {                       // notch slides out, then the rays grow
            val p = ttPhase(tMs, 0f, 500f, TTEaseInOut); val dx = p * 9f; val dy = -p * 9f
            // The disc shrinks from radius 9 to 6.5 over the second half.
            val discScale = 1f - ttPhase(tMs, 500f, 500f, TTEaseOutCubic) * 0.2778f
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            // The order is reversed: ray 7 starts at 500 ms and ray 0 at 700 ms, and all are full
            // by 900 ms.
            for (i in 0 until 8) ttRay(i, ttPhase(tMs, 700f - i * 28.571f, 200f, TTEaseStd), tint)
        }
        (ThemeVis.LIGHT_A to ThemeVis.DARK_A) -> {
            val p = ttPhase(tMs, 500f, 500f, TTEaseInOut); val dx = (1f - p) * 9f; val dy = -dx
            val discScale = 1f - (1f - ttPhase(tMs, 0f, 500f, TTEaseOutCubic)) * 0.2778f
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            // The A appears at 500 ms, when the notch starts sliding in.
            if (tMs >= 500f) drawPath(TT_A_DARK, tint)
            for (i in 0 until 3) {
                val q = ttPhase(tMs, TT_UNCARVE_DELAY[i], TT_UNCARVE_DUR[i], TTEaseInCubic)
                // The clear stroke shrinks as q rises, so the hole carved in the disc fills back
                // in. The crossbar goes first, then the right leg, then the left.
                clipPath(TT_UNCARVE_REGIONS[i]) { ttStrokeTip(TT_UNCARVE[i], 1f - q, Color.Black, true) }
            }
            // The rays start at 100 ms, and the last has gone by 100 + 200 + 200 = 500 ms.
            for (i in 0 until 8) ttRay(i, 1f - ttPhase(tMs, 100f + i * 28.571f, 200f, TTEaseRayIn), tint)
        }
        (ThemeVis.DARK_A to ThemeVis.LIGHT_A) -> {
            val p = ttPhase(tMs, 0f, 500f, TTEaseInOut); val dx = p * 9f; val dy = -p * 9f
            val grow = ttPhase(tMs, 500f, 500f, TTEaseOutCubic)
            val discScale = 1f - 0.2778f * grow
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            // The A is scaled about the centre together with the shrinking disc. When grow is 0
            // the scale would be 1 anyway.
            if (grow > 0f) withTransform({ scale(discScale, discScale, Offset(12f, 12f)) }) { drawPath(TT_A_DARK, tint) }
            else drawPath(TT_A_DARK, tint)
            for (i in 0 until 3) {
                val q = ttPhase(tMs, TT_CARVE_DELAY[i], TT_CARVE_DUR[i], TTEaseOutCubic)
                // Clear strokes inside the leg and crossbar regions cut the A out of the disc
                // after 500 ms.
                clipPath(TT_CARVE_REGIONS[i]) { ttStrokeTip(TT_CARVE[i], q, Color.Black, true) }
            }
            for (i in 0 until 8) ttRay(i, ttPhase(tMs, 700f - i * 28.571f, 200f, TTEaseStd), tint)
        }
        (ThemeVis.LIGHT to ThemeVis.LIGHT_A) -> {                    // write the A onto the sun
            for (i in 0 until 8) ttRay(i, 1f, tint); drawCircle(tint, 6.5f, Offset(12f, 12f))
            // This shift maps the dark A onto the light A, for example (16, 4.6) → (11.5, 9.1), so
            // the dark-A strokes and regions are reused.
            withTransform({ translate(-4.5f, +4.5f); }) {
                // The nested clips keep each stroke, including its round cap, inside both the A
                // outline and that stroke's own region. The strokes clear, cutting the A out of the disc.
                clipPath(TT_A_DARK) { for (i in 0 until 3) { val p = ttPhase(tMs, TT_WRITE_DELAY[i], TT_WRITE_DUR[i], TTEaseOutCubic); clipPath(TT_WRITE_REGIONS[i]) { ttStrokeTip(TT_WRITE[i], p, Color.Black, true) } } }
            }
        }
        (ThemeVis.DARK to ThemeVis.DARK_A) -> {                      // write the A, order L → R → T
            ttMoon(9f, 16.5f, 7.5f, tint)
            clipPath(TT_A_DARK) {
                for (i in 0 until 3) {
                    val p = ttPhase(tMs, TT_WRITE_DELAY[i], TT_WRITE_DUR[i], TTEaseOutCubic)
                    clipPath(TT_WRITE_REGIONS[i]) { ttStrokeTip(TT_WRITE[i], p, tint, false) }
                }
            }
        }
        (ThemeVis.DARK_A to ThemeVis.DARK) -> {                      // erase the A, order T → R → L
            ttMoon(9f, 16.5f, 7.5f, tint)
            drawPath(TT_A_DARK, tint)
            clipPath(TT_A_DARK) {
                // Slot i sets the timing, and k picks the stroke, giving crossbar, then right leg,
                // then left leg.
                val order = intArrayOf(2, 1, 0)
                // Only the first slot uses TTEaseCross, matching the light-A fill below.
                for (i in 0 until 3) { val k = order[i]; val p = ttPhase(tMs, TT_ERASE_DELAY[i], TT_ERASE_DUR[i], if (i == 0) TTEaseCross else TTEaseOutCubic)
                    clipPath(TT_WRITE_REGIONS[k]) { ttStrokeTip(TT_WRITE[k], p, Color.Black, true) } }
            }
        }
        (ThemeVis.LIGHT_A to ThemeVis.DARK) -> {
            val p = ttPhase(tMs, 500f, 500f, TTEaseInOut); val dx = (1f - p) * 9f; val dy = -dx
            val discScale = 1f - (1f - ttPhase(tMs, 0f, 500f, TTEaseOutCubic)) * 0.2778f
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            for (i in 0 until 3) {
                val q = ttPhase(tMs, TT_UNCARVE_DELAY[i], TT_UNCARVE_DUR[i], TTEaseInCubic)
                clipPath(TT_UNCARVE_REGIONS[i]) { ttStrokeTip(TT_UNCARVE[i], 1f - q, Color.Black, true) }
            }
            for (i in 0 until 8) ttRay(i, 1f - ttPhase(tMs, 100f + i * 28.571f, 200f, TTEaseRayIn), tint)
        }
        (ThemeVis.DARK_A to ThemeVis.LIGHT) -> {
            val p = ttPhase(tMs, 0f, 500f, TTEaseInOut); val dx = p * 9f; val dy = -p * 9f
            val grow = ttPhase(tMs, 500f, 500f, TTEaseOutCubic)
            val discScale = 1f - 0.2778f * grow
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            if (grow > 0f) withTransform({ scale(discScale, discScale, Offset(12f, 12f)) }) { drawPath(TT_A_DARK, tint) }
            else drawPath(TT_A_DARK, tint)
            for (i in 0 until 8) ttRay(i, ttPhase(tMs, 700f - i * 28.571f, 200f, TTEaseStd), tint)
        }
        (ThemeVis.DARK to ThemeVis.LIGHT_A) -> {
            val p = ttPhase(tMs, 0f, 500f, TTEaseInOut); val dx = p * 9f; val dy = -p * 9f
            val discScale = 1f - ttPhase(tMs, 500f, 500f, TTEaseOutCubic) * 0.2778f
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            for (i in 0 until 3) {
                val q = ttPhase(tMs, TT_CARVE_DELAY[i], TT_CARVE_DUR[i], TTEaseOutCubic)
                clipPath(TT_CARVE_REGIONS[i]) { ttStrokeTip(TT_CARVE[i], q, Color.Black, true) }
            }
            for (i in 0 until 8) ttRay(i, ttPhase(tMs, 700f - i * 28.571f, 200f, TTEaseStd), tint)
        }
        (ThemeVis.LIGHT_A to ThemeVis.LIGHT) -> {                    // fill the A back into the sun
            for (i in 0 until 8) ttRay(i, 1f, tint)
            drawPath(TT_SUN_WITH_A, tint)
            for (i in 0 until 3) {
                // The first slot fills the counter's crossbar with TTEaseCross, and the two halves
                // follow.
                val p = ttPhase(tMs, TT_ERASE_DELAY[i], TT_ERASE_DUR[i], if (i == 0) TTEaseCross else TTEaseOutCubic)
                clipPath(TT_ERASE_REGIONS[i]) { ttStrokeTip(TT_ERASE[i], p, tint, false) }
            }
        }
        (ThemeVis.LIGHT to ThemeVis.DARK_A) -> {
            val p = ttPhase(tMs, 500f, 500f, TTEaseInOut); val dx = (1f - p) * 9f; val dy = -dx
            val discScale = 1f - (1f - ttPhase(tMs, 0f, 500f, TTEaseOutCubic)) * 0.2778f
            ttMoon(9f * discScale, 16.5f + dx, 7.5f + dy, tint)
            if (tMs >= 500f) drawPath(TT_A_DARK, tint)
            for (i in 0 until 8) ttRay(i, 1f - ttPhase(tMs, 100f + i * 28.571f, 200f, TTEaseRayIn), tint)
        }
        else -> ttDrawStatic(to, tint)
    }
}

/**
 * Theme toggle icon. Morphs from [from] to [to] over 1 s whenever [tick] > 0 and the
 * states differ; otherwise draws [to] statically. [tint] colours the whole icon.
 */
@Composable
fun ThemeToggleIcon(tint: Color, from: ThemeVis, to: ThemeVis, tick: Int) {
    // Offscreen so the Clear blend mode only cuts through the icon itself.
    val offscreenModifier = Modifier.size(THEME_ICON_SIZE).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    // The value is keyed on tick, from and to, so any change restarts at 0 when a morph applies.
    // Otherwise it is already 1 and the static state is drawn.
    val anim = remember(tick, from, to) { Animatable(if (tick > 0 && from != to) 0f else 1f) }
    // This uses the same keys as remember, so the tween drives the fresh Animatable. The tween is
    // linear because each phase applies its own easing in ttPhase.
    LaunchedEffect(tick, from, to) { if (tick > 0 && from != to) anim.animateTo(1f, tween(TT_TOTAL_MS, easing = LinearEasing)) }
    Canvas(offscreenModifier) {
        // This converts 24 viewBox units to pixels. For example, a 60 px canvas gives 2.5 px per
        // unit.
        val vb = size.minDimension / 24f
        withTransform({ scale(vb, vb, pivot = Offset.Zero) }) {
            val progress = anim.value
            // The static state covers a finished morph, an initial draw with tick 0, and identical
            // states.
            if (from == to || tick == 0 || progress >= 1f) ttDrawStatic(to, tint)
            else ttDrawTransition(from, to, progress, tint)
        }
    }
}

/** Cycles the theme mode 0 → 1 → 2 → 0. */
fun nextThemeMode(cur: Int): Int = when (cur) { 0 -> 1; 1 -> 2; else -> 0 }
