/*
 * Draws a filled circle in the background color and centers one or two uppercase letters from the
 * given text on it. The resulting bitmap is wrapped as a drawable.
 */
package app.chat.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.util.Locale
import kotlin.math.roundToInt

object InitialsAvatar {
    fun createInitialsDrawable(
        text: String,
        size: Int,
        textSize: Int,
        bgColor: Int,
        textColor: Int,
        context: Context
    ): Drawable {
        // The density is rounded to a whole number, so 2.625 becomes 3 and a size of 40 gives a
        // 120-pixel bitmap.
        val density = context.resources.displayMetrics.density.roundToInt().toFloat()
        val bitmap = Bitmap.createBitmap((size * density).toInt(), (size * density).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw the background color
        val paint = Paint()
        paint.color = context.getColor(bgColor)
        paint.style = Paint.Style.FILL
        canvas.drawCircle((size * density) / 2, (size * density) / 2, (size * density) / 2, paint)

        // Draw the text
        paint.textAlign = Paint.Align.CENTER
        paint.color = context.getColor(textColor)
        paint.textSize = textSize * density
        val xPos = canvas.width/2f
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline until
        // the glyphs sit centered vertically.
        val yPos = canvas.height / 2 - (paint.descent() + paint.ascent()) / 2f

        val initials = text.trim().split(" ")

        val textToDraw = if (initials.size == 1) {
            // A single word gives its first two letters, or its only letter, so "ann" gives "AN".
            // Several words give the first letters of the first and last words, so "Ann Lee Smith"
            // gives "AS".
            if (initials[0].length < 2) initials[0][0].toString().uppercase(Locale.getDefault()) else initials[0].substring(0, 2).uppercase(Locale.getDefault())
        } else "${initials[0][0]}${initials[initials.size - 1][0]}".uppercase(Locale.getDefault())

        canvas.drawText(textToDraw, xPos, yPos, paint)

        return BitmapDrawable(context.resources, bitmap)
    }
}
