/*
 * Draws five rounded bars whose heights depend on the state last set through play, stop and the
 * speech callbacks, and every one of those calls invalidate so onDraw picks the new state up.
 * While listening but silent, onDraw keeps scheduling its own next frame to animate a sine wave.
 * While speaking, new frames come only from the loudness updates in onRmsChanged. After stop or
 * onEndOfSpeech the level is back at 0, so a later onBeginningOfSpeech starts from flat bars.
 */
package com.solrafen.norranex.speechtotext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * The bars of the speech dialog: while listening they wave gently, while the user speaks they
 * follow the loudness the recognizer reports, and when stopped they lie flat.
 */
class SpeechProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4285F4") }
    /**
     * Reused for every bar and every frame, so onDraw creates no objects while it animates.
     */
    private val rect = RectF()
    private var isPlaying = false
    private var isSpeaking = false
    /** Loudness from 0 to 1, from the recognizer's RMS in dB (about -2 to 10). */
    private var level = 0f

    fun play() {
        isPlaying = true
        isSpeaking = false
        invalidate()
    }

    fun stop() {
        isPlaying = false
        isSpeaking = false
        level = 0f
        invalidate()
    }

    fun onBeginningOfSpeech() {
        isSpeaking = true
        invalidate()
    }

    fun onRmsChanged(rmsdB: Float) {
        // Maps -2 dB to 0 and 10 dB to 1, and clamps anything outside that range. For example, 4
        // dB gives (4 + 2) / 12 = 0.5.
        level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        invalidate()
    }

    fun onEndOfSpeech() {
        isSpeaking = false
        level = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Splits the width into eleven equal slots and puts the bars on the odd ones, leaving a
        // gap at each end. A width of 110 px gives 10 px bars starting at x = 10, 30, 50, 70 and
        // 90.
        val barWidth = width / (BAR_COUNT * 2f + 1f)
        val minHeight = barWidth
        val maxHeight = height.toFloat()
        val time = SystemClock.uptimeMillis() / 200.0
        for (i in 0 until BAR_COUNT) {
            val barHeight = when {
                // Speaking is checked before playing, so it wins even when both flags are set.
                // With a height of 100 and bars 10 wide, a level of 0.5 makes the middle bar 10 +
                // 90 × 0.5 × 1 = 55.
                isSpeaking -> minHeight + (maxHeight - minHeight) * level * BAR_WEIGHTS[i]
                // Swings between one and three bar widths. Time grows by one radian every 200 ms,
                // and each bar runs one radian ahead of the bar before it.
                isPlaying -> minHeight + minHeight * (1 + Math.sin(time + i)).toFloat()
                else -> minHeight
            }
            val left = barWidth * (i * 2 + 1)
            val top = (height - barHeight) / 2f
            rect.set(left, top, left + barWidth, top + barHeight)
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint)
        }
        // The idle wave is drawn frame by frame while listening.
        if (isPlaying && !isSpeaking) {
            postInvalidateOnAnimation()
        }
    }

    companion object {
        private const val BAR_COUNT = 5
        private val BAR_WEIGHTS = floatArrayOf(0.6f, 0.85f, 1f, 0.8f, 0.55f)
    }
}
