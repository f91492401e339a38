package com.cytetec.pro.ui.other.maps.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.cytetec.pro.R

/** Turns drawables into the bitmaps that map placemarks take as icons. */
object PointUtils {

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Shapes and colours report no size of their own; they get a square that shows on the map.
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Draws [text] centred on the drawable [res]. With [withUnit] the text is a number of minutes,
     * so the minute unit goes on a second line beneath it.
     */
    fun drawTextToBitmap(context: Context, @DrawableRes res: Int, text: String, withUnit: Boolean): Bitmap {
        val source = drawableToBitmap(ContextCompat.getDrawable(context, res)!!)
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val lines = if (withUnit) listOf(text, context.getString(R.string.unit_minute)) else listOf(text)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            textSize = bitmap.height / (lines.size + 1.5f)
        }
        val lineHeight = paint.descent() - paint.ascent()
        var baseline = (bitmap.height - lineHeight * lines.size) / 2f - paint.ascent()
        for (line in lines) {
            canvas.drawText(line, bitmap.width / 2f, baseline, paint)
            baseline += lineHeight
        }
        return bitmap
    }
}
