/*
 * Reads QR text from image bytes by decoding them into a bitmap, copying its pixels, wrapping them
 * in a luminance source with a hybrid binarizer, and passing the result to a ZXing QR reader.
 * Bytes that BitmapFactory cannot decode and any reader failure both yield null.
 */
package com.solvevel.shared.ui

import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 二维码解码：限定 QR_CODE 并开 TRY_HARDER。hints 在 object 级复用，免每次重建。
 */
private object QrCodeDecoder {
    /**
     * Built once and shared across calls, while a new reader is made for each decode.
     */
    private val hints = mapOf<DecodeHintType, Any>(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    /** 尝试解码；解码失败时抛出 ZXing 的异常。*/
    @Throws(ChecksumException::class, FormatException::class, NotFoundException::class)
    fun decode(bitmap: BinaryBitmap): String? =
        QRCodeReader().decode(bitmap, hints)?.text
}

/** 从图片字节里识别二维码文本；不是图片或图里没有二维码时返回 null。 */
fun decodeQrFromImage(bytes: ByteArray): String? {
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    // One int per pixel, so a 100×50 image needs 5000 entries.
    val px = IntArray(bmp.width * bmp.height)
    // A stride equal to the width packs the rows back to back, as the luminance source expects.
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
    return try {
        QrCodeDecoder.decode(bitmap)
    } catch (e: ReaderException) {
        // ReaderException is the parent of the checksum, format and not-found exceptions, so each
        // of them ends up as null.
        null
    }
}
