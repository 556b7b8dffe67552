package com.solvevel.shared.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.qrcode.QRCodeReader

/**
 * 二维码解码：限定 QR_CODE 并开 TRY_HARDER。hints 在 object 级复用，免每次重建。
 */
private object MultiFormatQr {
    /**
     * The map is read-only and shared by every decode call; TRY_HARDER makes the reader search
     * more thoroughly at some cost in speed.
     */
    private val hints = mapOf<DecodeHintType, Any>(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    /** 尝试解码；解码失败时抛出 ZXing 的异常。*/
    @Throws(ChecksumException::class, FormatException::class, NotFoundException::class)
    fun decode(bitmap: com.google.zxing.BinaryBitmap): String? =
        QRCodeReader().decode(bitmap, hints)?.text
}
