package com.solvevel.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC
import com.solvevel.shared.state.SettingsStore

// Bar opacity while glass is active.
private const val GLASS_BAR_ALPHA = 0.55f

// Downscale steps of the blur fallback for devices without RenderEffect.
private const val SAMPLE_1 = 5f
private const val SAMPLE_2 = 4f

// Extra top inset used when WindowFlags.smallTop is set.
const val TOP_HANDLE_AVOID = 22

/**
 * The bar heights are shared with the space helpers. Changing one changes both the bar and the
 * content offsets.
 */
val TOP_BAR_H: Dp = 60.dp
val BOTTOM_BAR_H: Dp = 64.dp
private val GLASS_BLUR: Dp = 26.dp
val CONTENT_TOP_GAP: Dp = 12.dp

// Glass is off whenever mica is supported; otherwise it follows the blur setting.
@Composable
fun glassActive(): Boolean = if (micaSupported) false else SettingsStore.current.blurOn

// Space covered by the top bar, including the status bar.
@Composable
fun glassTopSpace(): Dp =
    WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + TOP_BAR_H +
        (if (WindowFlags.smallTop) TOP_HANDLE_AVOID else 0).dp

@Composable
fun contentTopSpace(gap: Dp = CONTENT_TOP_GAP): Dp = glassTopSpace() + gap

@Composable
fun refreshIndicatorTop(): Dp = glassTopSpace()

@Composable
fun searchVeilTopSpace(): Dp = glassTopSpace()

@Composable
fun searchVeilBottomSpace(): Dp = if (LayoutFlags.wide.value) 0.dp else glassBottomSpace()

// Space covered by the bottom bar; wide layouts have no bottom bar, only the navigation bar.
@Composable
fun glassBottomSpace(): Dp =
    if (LayoutFlags.wide.value) glassNavBarSpace() else glassNavBarSpace() + BOTTOM_BAR_H

@Composable
fun listBottomSpace(): Dp = glassBottomSpace() + 84.dp

/**
 * The extra 20 dp must match the bottom padding in GlassBottomBar.
 */
@Composable
fun glassNavBarSpace(): Dp =
    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() +
        (if (WindowFlags.floating) 20 else 0).dp

/**
 * The bar colour is only translucent while glass is active; otherwise it is opaque.
 */
@Composable
fun glassBarColor(): Color =
    if (glassActive()) AppC.barSurface.copy(alpha = GLASS_BAR_ALPHA) else AppC.barSurface

/**
 * Bar row with an optional [leading] slot at the start, an optional [trailing]
 * slot at the end and [title] centred on the whole row, independent of the
 * widths of the two side slots.
 */
@Composable
fun CenteredBarRow(
    modifier: Modifier,
    title: (@Composable () -> Unit),
    leading: (@Composable (() -> Unit))? = null,
    trailing: (@Composable (() -> Unit))? = null,
) {
    // Not keyed, because the policy reads only its measurables and constraints.
    val measurePolicy = remember {
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            val leadingPlaceable = measurables[0].measure(loose)
            val trailingPlaceable = measurables[2].measure(loose)
            // The title keeps the same distance from both sides so it stays centred.
            val side = maxOf(leadingPlaceable.width, trailingPlaceable.width)
            // A 360 px row with a 48 px leading slot and a 32 px trailing slot leaves 264 px for
            // the title. A negative result becomes 0.
            val titleMax = if (constraints.hasBoundedWidth) {
                (constraints.maxWidth - 2 * side).coerceAtLeast(0)
            } else {
                Constraints.Infinity
            }
            val titlePlaceable = measurables[1].measure(loose.copy(maxWidth = titleMax))
            val width = if (constraints.hasBoundedWidth) {
                constraints.maxWidth
            } else {
                // With unbounded width, the row is as wide as the title plus two of the wider
                // side.
                titlePlaceable.width + 2 * side
            }
            // The tallest child sets the height, kept within the incoming constraints.
            val height = maxOf(leadingPlaceable.height, titlePlaceable.height, trailingPlaceable.height)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(width, height) {
                // placeRelative mirrors x in right-to-left layouts, so leading and trailing swap
                // sides there. The centred title is unaffected.
                leadingPlaceable.placeRelative(0, (height - leadingPlaceable.height) / 2)
                titlePlaceable.placeRelative(
                    (width - titlePlaceable.width) / 2,
                    (height - titlePlaceable.height) / 2,
                )
                trailingPlaceable.placeRelative(
                    width - trailingPlaceable.width,
                    (height - trailingPlaceable.height) / 2,
                )
            }
        }
    }
    // All three boxes are emitted even when a slot is null. This keeps measurables at index 0 =
    // leading, 1 = title, 2 = trailing.
    Layout(
        content = {
            Box { leading?.invoke() }

            Box { title() }

            Box { trailing?.invoke() }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

// ===========================================================================
@Composable
fun GlassTopBar(content: @Composable () -> Unit) {
    // The background comes before the inset padding so the bar colour also covers the status bar
    // area.
    Box(
        Modifier
            .fillMaxWidth()
            .background(glassBarColor())
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = (if (WindowFlags.smallTop) TOP_HANDLE_AVOID else 0).dp)
    ) {
        Box(
            Modifier.fillMaxWidth().height(TOP_BAR_H),
        ) { content() }
    }
}

@Composable
fun GlassBottomBar(content: @Composable () -> Unit) {
    // The 20.dp floating padding must match glassNavBarSpace, or content offsets will not match
    // the bar.
    Box(
        Modifier
            .fillMaxWidth()
            .background(glassBarColor())
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = if (WindowFlags.floating) 20.dp else 0.dp)
    ) {
        Box(
            Modifier.fillMaxWidth().height(BOTTOM_BAR_H),
        ) { content() }
    }
}

/**
 * Screen scaffold with optional bars laid over full-screen content.
 *
 * The content always fills the whole screen; the bars are aligned to the top
 * and bottom edges above it.
 *
 * Glass: when [glassActive] is true and at least one bar is present, the
 * content is recorded into a graphics layer and the strip behind each bar
 * draws that layer blurred.
 */
@Composable
fun GlassScaffold(
    topBar: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    topHide: Float = 0f,        // fraction of the top bar slid out upwards
    bottomHide: Float = 0f,     // fraction of the bottom bar slid out downwards
    alpha: Float = 1f,          // opacity of both bars
    content: @Composable () -> Unit,
) {
    // Without any bar there is nothing to blur behind, so the content is not recorded.
    val glass = glassActive() && (topBar != null || bottomBar != null)
    val contentLayer = rememberGraphicsLayer()
    // These stay in Dp and are converted with toPx inside the draw and layer lambdas.
    val topPx = if (topBar != null) glassTopSpace() else 0.dp
    val bottomPx = if (bottomBar != null) glassBottomSpace() else 0.dp
    // The bars hide by translation through graphicsLayer only, so hiding
    // them never changes the layout of the bars or the content.
    val topBarMod = if (topHide == 0f && alpha == 1f) Modifier else
        Modifier.graphicsLayer { translationY = -topPx.toPx() * topHide; this.alpha = alpha }
    // Without hiding or fading no graphicsLayer is added; with either, alpha applies to both bars.
    val bottomBarMod = if (bottomHide == 0f && alpha == 1f) Modifier else
        Modifier.graphicsLayer { translationY = bottomPx.toPx() * bottomHide; this.alpha = alpha }

    Box(Modifier.fillMaxSize()) {
        if (glass) {
            // Content is recorded into contentLayer so the strips behind the bars can draw it blurred.
            Box(Modifier.fillMaxSize().drawWithContent {
                // Recording and then drawing the layer shows the content once while keeping it
                // available to the strips. The strips come later in the Box, so they draw after
                // this frame's content is recorded.
                contentLayer.record { this@drawWithContent.drawContent() }
                drawLayer(contentLayer)
            }) {
                content()
            }
            // The strip takes the bar's modifier so the blurred backdrop slides and fades together
            // with its bar.
            if (topBar != null) GlassBlurStrip(contentLayer, { 0f }, { topPx.toPx() }, topBarMod)
            // size is the strip's draw area, which fills the scaffold, so this covers the bottom
            // bottomPx of the screen.
            if (bottomBar != null) GlassBlurStrip(contentLayer, { size.height - bottomPx.toPx() }, { size.height }, bottomBarMod)
        } else {
            Box(Modifier.fillMaxSize()) { content() }
        }
        if (topBar != null) Box(Modifier.fillMaxWidth().align(Alignment.TopCenter).then(topBarMod)) { topBar() }
        if (bottomBar != null) Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter).then(bottomBarMod)) { bottomBar() }
    }
}

// ===========================================================================
@Composable
fun GlassBlurStrip(
    contentLayer: GraphicsLayer,
    topPx: DrawScope.() -> Float,
    bottomPx: DrawScope.() -> Float,
    modifier: Modifier = Modifier,
    leftPx: DrawScope.() -> Float = { 0f },
    rightPx: DrawScope.() -> Float = { size.width },
    color: Color? = null,
) {
    val density = LocalDensity.current
    val blurPx = with(density) { GLASS_BLUR.toPx() }
    // Keyed on blurPx, so a density change builds a new effect.
    val blur = remember(blurPx) { BlurEffect(blurPx, blurPx, TileMode.Clamp) }
    val paddedLayer = rememberGraphicsLayer()
    val smallLayer = rememberGraphicsLayer()
    val blurredLayer = rememberGraphicsLayer()
    val mid = AppC.card
    Box(
        modifier
            .fillMaxSize()
            .drawBehind {
                val top = topPx()
                val bottom = bottomPx()
                val start = leftPx()
                val end = rightPx()
                // An empty or inverted strip draws nothing, not even the tint. This covers the
                // case where a bar's edges collapse to the same value.
                if (!(bottom > top && end > start)) return@drawBehind
                if (blur.isSupported()) {
                    // The content is captured with a margin on every side so the
                    // blur has pixels beyond the strip's edges; the blurred
                    // capture is then drawn clipped to the strip.
                    val marginPx = maxOf((blurPx * 2f).toInt(), 1)
                    val margin = marginPx.toFloat()
                    val width = size.width
                    val height = size.height
                    paddedLayer.record(
                        this,
                        layoutDirection,
                        IntSize(width.toInt() + marginPx * 2, height.toInt() + marginPx * 2),
                    ) {
                        // The fill shows wherever the copies leave gaps, for example the fraction
                        // lost when width and height are truncated to Int.
                        drawRect(mid)
                        translate(margin, margin) { drawLayer(contentLayer) }
                        val bottomEdge = margin + height
                        val rightEdge = margin + width
                        val farRight = rightEdge + margin
                        val farBottom = bottomEdge + margin
                        // Fill the margin with shifted copies of the content: sides first, then corners.
                        clipRect(0f, margin, margin, bottomEdge) {
                            // Content drawn at -margin shows its columns margin..2*margin inside
                            // the left margin. The edge blurs into real pixels rather than the
                            // flat fill.
                            translate(-margin, margin) { drawLayer(contentLayer) }
                        }
                        clipRect(rightEdge, margin, farRight, bottomEdge) {
                            // Content drawn at 3*margin shows its columns width-2*margin..width-margin
                            // inside the right margin, mirroring the left side.
                            translate(3 * margin, margin) { drawLayer(contentLayer) }
                        }
                        clipRect(margin, 0f, rightEdge, margin) {
                            translate(margin, -margin) { drawLayer(contentLayer) }
                        }
                        clipRect(margin, bottomEdge, rightEdge, farBottom) {
                            translate(margin, 3 * margin) { drawLayer(contentLayer) }
                        }
                        clipRect(0f, 0f, margin, margin) {
                            translate(-margin, -margin) { drawLayer(contentLayer) }
                        }
                        clipRect(rightEdge, 0f, farRight, margin) {
                            translate(3 * margin, -margin) { drawLayer(contentLayer) }
                        }
                        clipRect(0f, bottomEdge, margin, farBottom) {
                            translate(-margin, 3 * margin) { drawLayer(contentLayer) }
                        }
                        clipRect(rightEdge, bottomEdge, farRight, farBottom) {
                            translate(3 * margin, 3 * margin) { drawLayer(contentLayer) }
                        }
                    }
                    // The effect is applied when paddedLayer is drawn, not when it is recorded, so
                    // it can be set after record.
                    paddedLayer.renderEffect = blur
                    clipRect(start, top, end, bottom) {
                        // Shifting back by the margin lines up the padded capture's content with
                        // the strip's own coordinates. Only the strip area is then shown.
                        translate(-margin, -margin) { drawLayer(paddedLayer) }
                    }
                } else {
                    // Fallback for devices without RenderEffect: the content is
                    // downscaled 5x, then 4x more, and drawn back scaled up 20x,
                    // so the lost detail reads as blur.
                    val downW = maxOf((size.width / SAMPLE_1).toInt(), 1)
                    val downH = maxOf((size.height / SAMPLE_1).toInt(), 1)
                    val midW = maxOf((size.width / (SAMPLE_1 * SAMPLE_2)).toInt(), 1)
                    val midH = maxOf((size.height / (SAMPLE_1 * SAMPLE_2)).toInt(), 1)
                    smallLayer.record(this, layoutDirection, IntSize(downW, downH)) {
                        withTransform({ scale(1f / SAMPLE_1, 1f / SAMPLE_1, Offset.Zero) }) {
                            drawLayer(contentLayer)
                        }
                    }
                    blurredLayer.record(this, layoutDirection, IntSize(midW, midH)) {
                        withTransform({ scale(1f / SAMPLE_2, 1f / SAMPLE_2, Offset.Zero) }) {
                            drawLayer(smallLayer)
                        }
                    }
                    clipRect(start, top, end, bottom) {
                        // Scaling by SAMPLE_1 * SAMPLE_2 (20) about the origin maps 54x120 back
                        // over roughly 1080x2400, aligned top-left.
                        withTransform({ scale(SAMPLE_1 * SAMPLE_2, SAMPLE_1 * SAMPLE_2, Offset.Zero) }) {
                            drawLayer(blurredLayer)
                        }
                    }
                }
                // Optional tint over the strip.
                color?.let { drawRect(it, Offset(start, top), Size(end - start, bottom - top)) }
            }
    )
}

@Composable
fun GlassPanel(
    contentLayer: GraphicsLayer,
    leftPx: DrawScope.() -> Float,
    topPx: DrawScope.() -> Float,
    rightPx: DrawScope.() -> Float,
    bottomPx: DrawScope.() -> Float,
    modifier: Modifier = Modifier,
    glass: Boolean = glassActive(),
    color: Color = glassBarColor(),
) {
    if (glass) {
        GlassBlurStrip(contentLayer, topPx, bottomPx, modifier, leftPx, rightPx, color)
        return
    }
    // Without glass the panel is a flat rectangle in the given colour, with the same empty-area
    // rule.
    Box(modifier.fillMaxSize().drawBehind {
        val left = leftPx()
        val top = topPx()
        val right = rightPx()
        val bottom = bottomPx()
        if (!(bottom > top && right > left)) return@drawBehind
        drawRect(color, Offset(left, top), Size(right - left, bottom - top))
    })
}
