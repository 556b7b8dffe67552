package com.solvevel.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.PixelCopy
import android.view.View
import android.view.WindowManagerGlobal
import java.io.File

/**
 * Draws every window on screen (activity, then dialogs/popups on top, dimmed behind) into one PNG.
 * compose-ui-test 1.7's captureToImage() times out under Robolectric, so each window root is copied with PixelCopy,
 * which Robolectric renders through its hardware renderer (the app's glass bars draw recorded layers, which a plain
 * software canvas refuses). Needs @GraphicsMode(NATIVE); call on the main thread (a Robolectric test body is).
 */
object Screenshots {
    fun write(name: String, dir: File): File {
        val wmg = WindowManagerGlobal.getInstance() // hidden API, visible because we compile against android-all
        val roots = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it.isShown && it.width > 0 }
        val base = roots.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        roots.forEachIndexed { i, v ->
            val xy = IntArray(2).also { v.getLocationOnScreen(it) }
            if (i > 0) {
                canvas.drawColor(Color.argb(0x80, 0, 0, 0)) // scrim
                if (xy[0] == 0 && xy[1] == 0) { xy[0] = (base.width - v.width) / 2; xy[1] = (base.height - v.height) / 2 }
            }
            canvas.drawBitmap(copy(v), xy[0].toFloat(), xy[1].toFloat(), null)
        }
        dir.mkdirs()
        val file = File(dir, "$name.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path} ${bmp.width}x${bmp.height}, windows=${roots.size}")
        return file
    }

    private fun copy(view: View): Bitmap {
        val out = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var status = -1
        val request = PixelCopy.Request.Builder.ofWindow(view).setSourceRect(Rect(0, 0, view.width, view.height)).setDestinationBitmap(out).build()
        PixelCopy.request(request, Runnable::run) { status = it.status }
        check(status == PixelCopy.SUCCESS) { "PixelCopy failed: $status" }
        return out
    }
}
