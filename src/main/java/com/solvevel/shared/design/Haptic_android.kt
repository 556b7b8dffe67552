/*
 * Plays short haptic feedback for three kinds of UI event and reports what kind of vibration motor
 * the device has. initHaptic must run first; until it does, platformVibrate does nothing and
 * platformMotorInfo returns a not-ready result. Each call looks up the system Vibrator again, but
 * the linear-motor check and the tick step are cached once per process. effectFor uses the richest
 * effect available: a composed primitive sequence, then a predefined tick, then a plain one-shot
 * pulse.
 */
package com.solvevel.shared.design

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Holds the application context, not the caller's context, so a long-lived holder does not keep an
 * Activity alive.
 */
private var appContext: Context? = null
/**
 * Null means the motor has not been checked yet; linearMotor fills it on first use.
 */
private var cachedLinear: Boolean? = null
/**
 * Zero means not computed yet; every computed value is positive, so it is worked out only once and
 * then reused for every kind.
 */
private var cachedStep: Int = 0

fun initHaptic(context: Context) {
    appContext = context.applicationContext
}

private fun vibratorOf(ctx: Context): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

/**
 * Gap in ms between primitives: the longest reported duration plus 18, capped at 240. For example,
 * durations [12, 20] give 38. The step is 42 when no duration is positive, on releases below S, or
 * if the query throws.
 */
private fun tickStep(v: Vibrator, ids: IntArray): Int {
    if (cachedStep > 0) return cachedStep
    cachedStep = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val durations = v.getPrimitiveDurations(*ids)
            val itemMax = durations.filter { it > 0 }.maxOrNull() ?: 0
            if (itemMax > 0) (itemMax + 18).coerceAtMost(240) else 42
        } else 42
    }.getOrDefault(42)
    return cachedStep
}

// 线性马达探测：Android 11+ 用 areAllPrimitivesSupported(TICK/CLICK)，
// 再回退到振幅控制。
private fun isLinear(v: Vibrator): Boolean = runCatching {
    when {
        !v.hasVibrator() -> false
        // From R on, the motor counts as linear if it supports either primitive or has amplitude
        // control; any exception makes the result false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
            v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK) ||
                v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK) ||
                v.hasAmplitudeControl()
        else -> v.hasAmplitudeControl()
    }
}.getOrDefault(false)

private fun linearMotor(v: Vibrator): Boolean = cachedLinear ?: isLinear(v).also { cachedLinear = it }

fun platformMotorInfo(): MotorInfo = runCatching {
    // This return leaves only the runCatching lambda and yields the not-ready result; any
    // exception gives the detection-failed result instead.
    val ctx = appContext ?: return@runCatching MotorInfo(false, false, "未就绪")
    val v = vibratorOf(ctx)
    val available = v != null && v.hasVibrator()
    // If available is true, v cannot be null, and && skips linearMotor when available is false.
    val linear = available && linearMotor(v!!)
    MotorInfo(available, linear, when {
        !available -> "无振动器"
        linear -> "线性马达"
        else -> "转子马达"
    })
}.getOrDefault(MotorInfo(false, false, "检测失败"))

fun platformVibrate(kind: HapticKind) {
    val ctx = appContext ?: return
    runCatching {
        // runCatching is inline, so this return leaves platformVibrate itself.
        val v = vibratorOf(ctx) ?: return
        if (!v.hasVibrator()) return
        v.vibrate(effectFor(v, kind, linearMotor(v)))
    }
}

private fun effectFor(v: Vibrator, kind: HapticKind, linear: Boolean): VibrationEffect {
    val ids = when (kind) {
        HapticKind.TAP -> intArrayOf(VibrationEffect.Composition.PRIMITIVE_TICK)
        HapticKind.TOGGLE -> intArrayOf(
            VibrationEffect.Composition.PRIMITIVE_TICK,
            VibrationEffect.Composition.PRIMITIVE_CLICK,
        )
        HapticKind.SUCCESS -> intArrayOf(
            VibrationEffect.Composition.PRIMITIVE_TICK,
            VibrationEffect.Composition.PRIMITIVE_TICK,
            VibrationEffect.Composition.PRIMITIVE_CLICK,
        )
    }

    // A composition is used only when all of this kind's primitives are supported. For SUCCESS
    // with a 38 ms step, that is a tick at 0, a tick 38 ms later and a click 38 ms after that.
    if (linear && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && v.areAllPrimitivesSupported(*ids)) {
        val step = tickStep(v, ids)
        val comp = VibrationEffect.startComposition()
        // A primitive's delay counts from the end of the one before, so every primitive after the
        // first waits one step.
        ids.forEachIndexed { i, id -> comp.addPrimitive(id, 1.0f, if (i == 0) 0 else step) }
        return comp.compose()
    }

    if (linear && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Every kind falls back to the same predefined tick; if creating it fails, the code falls
        // through to a one-shot pulse.
        runCatching { VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK) }.getOrNull()?.let { return it }
    }

    val ms = when (kind) {
        HapticKind.TAP -> if (linear) 8L else 15L
        HapticKind.TOGGLE -> if (linear) 10L else 22L
        HapticKind.SUCCESS -> if (linear) 14L else 35L
    }
    return VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)
}
