/*
 * Crops a chosen image into a square avatar. Setting AvatarCrop.source shows the crop screen, and
 * clearing it hides the screen. The screen decodes a downscaled preview and keeps zoom and pan as
 * float state. Gestures update zoom and pan, and clampTo keeps the image covering the circle. On
 * confirm, finishCrop converts the on-screen zoom and pan into a square in the original image's
 * pixels, crops and compresses it off the main thread, and hands the bytes to AvatarStore before
 * closing.
 */
package com.solvevel.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvevel.shared.design.TrackModalLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * 头像裁剪的跨端状态：[open] 后 [source] 非空即表示裁剪界面打开，[close] 清空即关闭。
 */
object AvatarCrop {
    // 待裁剪的原图字节；null 表示未打开。
    var source by mutableStateOf<ByteArray?>(null)
        /**
         * Only open and close change the source, so the screen cannot be driven by outside writes.
         */
        private set

    /**
     * Empty input is ignored, leaving any crop in progress unchanged.
     */
    fun open(bytes: ByteArray) { if (bytes.isNotEmpty()) source = bytes }
    fun close() { source = null }
}

/**
 * Longest preview edge after decoding; finishCrop still crops from the full original bytes.
 */
private const val PREVIEW_MAX_EDGE = 1024
/**
 * Scale is relative to the fit size: 1 makes the image's short side span the circle exactly, and 4
 * is four times that.
 */
private const val MIN_SCALE = 1f
private const val MAX_SCALE = 4f
/**
 * Opacity of the dark mask outside the circle.
 */
private const val MASK_ALPHA = 0.68f
private val CROP_BG = Color.Black

/**
 * 头像裁剪面板（[AvatarCrop.source] 非空时显示）。
 *
 * 所见即所得：
 * - 预览画布里双指缩放、拖动平移
 * - 暗遮罩挖出的圆就是最终头像的范围
 * - 确认时把画布上的平移 / 缩放反算回原图像素，裁出 [AVATAR_SIZE]² 的头像交给 [AvatarStore]
 *
 * 预览位图解码时降采样到不超过 [PREVIEW_MAX_EDGE]；缩放与平移用 mutableFloatStateOf 保存。
 */
@Composable
fun AvatarCropScreen() {
    // No source means the screen is closed and draws nothing.
    val src = AvatarCrop.source ?: return
    // Decoding runs again only when the source bytes change, not on every recomposition.
    val preview = remember(src) { decodeImageBitmapScaled(src, PREVIEW_MAX_EDGE) }
    // Undecodable bytes close the crop at once instead of showing an empty screen.
    if (preview == null) {
        AvatarCrop.close()
        return
    }
    TrackModalLayer { AvatarCrop.close() }

    val iw = preview.width
    val ih = preview.height
    // Zoom, pan and the status flags are keyed on the preview, so a new image starts at scale 1
    // with no pan.
    val scale = remember(preview) { mutableFloatStateOf(MIN_SCALE) }
    val px = remember(preview) { mutableFloatStateOf(0f) }
    val py = remember(preview) { mutableFloatStateOf(0f) }
    val saving = remember(preview) { mutableStateOf(false) }
    val failed = remember(preview) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    BoxWithConstraints(Modifier.fillMaxSize().background(CROP_BG)) {
        val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The crop circle is 32 dp narrower than the screen and must fit the height left after the
        // insets, the 56 dp top bar and 64 dp for the hint area, with 120 dp as the floor. On a
        // 360 by 780 dp screen with 24 and 48 dp insets, that is min(328, 588), so 328 dp.
        val maxCrop = minOf(
            maxWidth - 32.dp,
            maxHeight - topInset - bottomInset - 56.dp - 64.dp,
        ).coerceAtLeast(120.dp)
        val cropPx = with(density) { maxCrop.toPx() }
        // Screen pixels per preview pixel at scale 1. A 1024 by 768 preview with a 900 px circle
        // gives 900/768, about 1.17, so the image shows 1200 px wide and 900 px tall.
        val fitBase = cropPx / min(iw, ih).toFloat()

        // 视口 / box 尺寸变化时约束 pan，避免溢出取景框（导致圆里出现多余空白）。
        LaunchedEffect(cropPx) {
            clampTo(scale.floatValue, iw, cropPx, ih, px, py, fitBase)
        }

        Column(Modifier.fillMaxSize().padding(bottom = bottomInset)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = topInset)
                    .height(56.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CropTopAction("取消", enabled = !saving.value) { AvatarCrop.close() }
                Spacer(Modifier.weight(1f))
                Text(
                    "调整头像",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                CropTopAction(
                    if (saving.value) "处理中…" else "完成",
                    enabled = !saving.value,
                    bold = true,
                ) {
                    finishCrop(
                        src = src, iw = iw, ih = ih, cropPx = cropPx,
                        scope = scope, saving = saving, failed = failed,
                        scale = scale, px = px, py = py,
                    )
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(iw, ih, cropPx, saving.value) {
                            if (saving.value) return@pointerInput
                            detectTransformGestures { centroid, pan, zoom, _ ->
                                val c = Offset(size.width / 2f, size.height / 2f)
                                val z = zoom.coerceIn(0.5f, 4f)
                                val s = (scale.floatValue * z).coerceIn(MIN_SCALE, MAX_SCALE)
                                scale.floatValue = s
                                px.floatValue = px.floatValue + (c.x - centroid.x) * (z - 1f) + pan.x
                                py.floatValue = py.floatValue + (c.y - centroid.y) * (z - 1f) + pan.y
                                clampTo(s, iw, cropPx, ih, px, py, fitBase)
                            }
                        },
                ) {
                    // k converts preview pixels into canvas pixels, combining the user's scale
                    // with the fit factor.
                    val k = scale.floatValue * fitBase
                    val cw = size.width
                    val chh = size.height
                    val cx = cw / 2f
                    val cy = chh / 2f
                    val outerR = cropPx / 2f
                    // These are the image's top-left corner in canvas pixels: centred on the
                    // canvas, then moved by the pan.
                    val leftB = cx - iw * k / 2f + px.floatValue
                    val topB = cy - ih * k / 2f + py.floatValue

                    clipRect(0f, 0f, cw, chh) {
                        // The translate comes before the scale around the origin, so preview pixel
                        // (x, y) lands at (leftB + x·k, topB + y·k) while the image is drawn at
                        // its own size.
                        withTransform({
                            translate(left = leftB, top = topB)
                            scale(scaleX = k, scaleY = k, pivot = Offset.Zero)
                        }) {
                            drawImage(
                                image = preview,
                                srcOffset = IntOffset.Zero,
                                srcSize = IntSize(iw, ih),
                                dstOffset = IntOffset.Zero,
                                dstSize = IntSize(iw, ih),
                                filterQuality = FilterQuality.Medium,
                            )
                        }
                    }

                    // 暗遮罩：EvenOdd 把圆挖成洞。
                    val mask = Path().apply {
                        // With even-odd fill, the circle inside the full rectangle is left
                        // unfilled, so only the area outside it is darkened.
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(0f, 0f, cw, chh))
                        addOval(
                            Rect(
                                center = Offset(cx, cy),
                                radius = outerR,
                            ),
                        )
                    }
                    // The mask is drawn after the image so it covers everything outside the
                    // circle.
                    drawPath(mask, Color.Black.copy(alpha = MASK_ALPHA))

                    // 圆边：1dp 白，半透明不刺眼，作为落盘范围的参考。
                    drawCircle(
                        color = Color.White.copy(alpha = 0.55f),
                        radius = outerR - 0.5.dp.toPx(),
                        center = Offset(cx, cy),
                        style = Stroke(width = 1.dp.toPx()),
                    )
                }

                // A failed crop replaces the gesture hint until the next attempt resets failed.
                val hint = when {
                    failed.value -> "这张图处理失败，换一张试试"
                    else -> "双指缩放 · 拖动调整位置"
                }
                Text(
                    hint,
                    color = if (failed.value) Color(0xFFFF8A80) else Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 16.dp),
                )
            }
        }
    }
}

private fun finishCrop(
    src: ByteArray,
    iw: Int,
    ih: Int,
    cropPx: Float,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    scale: MutableFloatState,
    px: MutableFloatState,
    py: MutableFloatState,
) {
    // The saving flag blocks repeat taps while a crop is running.
    if (saving.value) return
    saving.value = true
    failed.value = false
    // 把画布视口变换反算回原生像素：cropPx 屏幕 -> originalSize 源像素
    val orig = imagePixelSize(src) ?: (iw to ih)
    val ow = orig.first
    val oh = orig.second
    // display is screen pixels per original pixel. Because the fit is recomputed from the original
    // size, it matches what the downscaled preview showed.
    val fitNative = cropPx / min(ow, oh).toFloat()
    val display = fitNative * scale.floatValue
    // cropSize works out to the original's short side divided by scale. For a 4000 by 3000
    // original at scale 2 with no pan, the square is 1500 px centred at (2000, 1500), so its
    // corner is (1250, 750).
    val cropSize = cropPx / display
    // Panning right moves the image right under the circle, so the circle's centre moves left in
    // the image; dividing by display converts screen pixels into original pixels.
    val cx = ow / 2f - px.floatValue / display
    val cy = oh / 2f - py.floatValue / display

    scope.launch {
        // Decoding and compressing run on the Default dispatcher, keeping the UI thread free.
        val out = withContext(Dispatchers.Default) {
            cropSquareAvatar(
                src, cx - cropSize / 2f, cy - cropSize / 2f, cropSize,
                AVATAR_SIZE, AVATAR_MAX_BYTES,
            )
        }
        // A null or empty result counts as failure: the screen stays open with the error hint so
        // another position or image can be tried.
        if (out!= null && out.isNotEmpty()) {
            AvatarStore.setCropped(out)
            saving.value = false
            AvatarCrop.close()
        } else {
            saving.value = false
            failed.value = true
        }
    }
}

@Composable
private fun CropTopAction(
    label: String,
    enabled: Boolean,
    bold: Boolean = false,
    onClick: () -> Unit,
) {
    // Disabled labels are dimmed to 30% white, the bold action is fully white and others are 80%
    // white.
    val fg = when {
        !enabled -> Color.White.copy(alpha = 0.3f)
        bold -> Color.White
        else -> Color.White.copy(alpha = 0.8f)
    }
    Box(
        modifier = Modifier
            .clickableNoRippleEnabled(enabled) { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            label,
            color = fg,
            fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** 头像最终边长（像素）与输出字节上限。 */
const val AVATAR_SIZE: Int = 512
/**
 * 100 × 1024 = 102400 bytes is passed to cropSquareAvatar as the output size limit.
 */
const val AVATAR_MAX_BYTES: Int = 100 * 1024

/**
 * 把平移限制在取景框内：缩放后图像超出取景框部分的一半，
 * 即为各方向可平移的最大值（不小于 0）。
 */
private fun clampTo(
    scale: Float,
    iw: Int,
    cropPx: Float,
    ih: Int,
    px: MutableFloatState,
    py: MutableFloatState,
    fitBase: Float,
) {
    // The allowed pan each way is half of how far the scaled image overhangs the circle. With a
    // 1024 px wide preview, a fit factor of 1.17 and a 900 px circle, marginX is (1200 - 900) / 2
    // = 150. A side that does not overhang gets a margin of 0 and is pinned to the centre.
    val display = scale * fitBase
    val marginX = ((iw * display - cropPx) / 2f).coerceAtLeast(0f)
    val marginY = ((ih * display - cropPx) / 2f).coerceAtLeast(0f)
    px.floatValue = px.floatValue.coerceIn(-marginX, marginX)
    py.floatValue = py.floatValue.coerceIn(-marginY, marginY)
}
