/*
 * Draws a play/pause or next glyph on a Canvas, scaled as fractions of the view's width and
 * height. The setters redraw only when a value changes. One Paint is reused, with its style,
 * colour and alpha set again for each shape.
 */
package belvazo.moodon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Player transport button drawn on a Canvas: a soft tinted circle behind a
 * filled glyph. A single brush per button; alpha follows enabled state.
 */
class TransportButton(context: Context, val kind: Kind) : View(context) {

  enum class Kind { PLAY, NEXT }

  /**
   * Selects pause bars instead of the triangle; only the PLAY kind reads it.
   */
  private var playing: Boolean = false

  /** The glyph colour. */
  private var tint: Int = 0xFF28282C.toInt()

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  fun setPlaying(p: Boolean) {
    // Calls invalidate only on a real change, which avoids needless redraws.
    if (p != playing) { playing = p; invalidate() }
  }

  fun setTintColor(c: Int) {
    if (c != tint) { tint = c; invalidate() }
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    if (kind == Kind.PLAY) {
      // Soft tinted disc behind the play glyph.
      paint.style = Paint.Style.FILL
      paint.color = tint
      // Set after color, because setting color also replaces alpha; 36 of 255 gives the faint
      // disc.
      paint.alpha = 36
      canvas.drawCircle(w / 2, h / 2, w * 0.46f, paint)
    }
    paint.style = Paint.Style.FILL
    paint.color = tint
    // Disabled buttons draw the glyph at alpha 60 instead of fully opaque.
    paint.alpha = if (isEnabled) 255 else 60
    when (kind) {
      Kind.PLAY -> if (playing) {
        // With w=100 the bars span x 30–41 and 59–70, leaving an 18-unit gap centred on 50.
        val barW = w * 0.11f
        val gap = w * 0.09f
        val top = h * 0.26f
        val bot = h * 0.74f
        canvas.drawRoundRect(RectF(w / 2 - gap - barW, top, w / 2 - gap, bot), 4f, 4f, paint)
        canvas.drawRoundRect(RectF(w / 2 + gap, top, w / 2 + gap + barW, bot), 4f, 4f, paint)
      } else {
        val path = Path().apply {
          moveTo(w * 0.36f, h * 0.26f)
          lineTo(w * 0.36f, h * 0.74f)
          lineTo(w * 0.74f, h * 0.50f)
          close()
        }
        canvas.drawPath(path, paint)
      }
      Kind.NEXT -> {
        // The bar sits at 68–76% of the width, just right of the triangle tip at 66%, giving the
        // skip-next shape.
        canvas.drawRect(w * 0.68f, h * 0.28f, w * 0.76f, h * 0.72f, paint)
        val path = Path().apply {
          moveTo(w * 0.28f, h * 0.28f)
          lineTo(w * 0.28f, h * 0.72f)
          lineTo(w * 0.66f, h * 0.50f)
          close()
        }
        canvas.drawPath(path, paint)
      }
    }
  }
}
