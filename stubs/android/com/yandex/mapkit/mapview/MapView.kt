// Stand-in for Yandex MapKit's MapView (native renderer, not served). It draws a plain
// placeholder: a solid ground, the route lines, the placemarks' images (a dot when they have
// none) and the user's position. One finger pans, two fingers turn the map.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.map.RotationType
import com.yandex.mapkit.user_location.UserLocationLayer
import kotlin.math.atan2
import kotlin.math.ceil

/**
 * Draws the map by hand on a Canvas instead of rendering real map tiles. onDraw fills the ground,
 * turns the canvas by the camera azimuth and adds tile lines unless lite mode is on. It then walks
 * map.mapObjects, drawing polylines as straight segments and each placemark as its bitmap or a
 * plain dot, and last the user location views of visible layers. requestRender redraws only
 * between onStart and onStop. One finger pans and two fingers rotate; unlike the MapKit view,
 * there is no pinch or double-tap zoom. A release without movement counts as a click, and
 * detaching releases every user location layer.
 */
class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val map: Map = Map(this)
    val mapWindow: MapWindow = MapWindow(this)
    internal val userLocationLayers = mutableListOf<UserLocationLayer>()

    // Like the real view, it renders only between onStart and onStop.
    private var started = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var lastX = 0f
    private var lastY = 0f
    private var lastAngle = 0f
    private var moved = false

    fun onStart() {
        started = true
        invalidate()
    }

    fun onStop() {
        started = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        userLocationLayers.forEach { MapKitFactory.getInstance().release(it) }
        userLocationLayers.clear()
    }

    internal fun requestRender() {
        if (started) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(GROUND)
        val cx = width / 2f
        val cy = height / 2f
        canvas.save()
        canvas.rotate(-map.cameraPosition.azimuth, cx, cy)
        if (!map.liteMode) drawTileGrid(canvas, cx, cy)
        drawObjects(canvas, map.mapObjects, cx, cy)
        userLocationLayers.filter { it.visible }.mapNotNull { it.userView }.forEach {
            val (dx, dy) = map.offsetOf(it.position)
            paint.style = Paint.Style.FILL
            paint.color = USER
            canvas.drawCircle(cx + dx, cy + dy, 8 * resources.displayMetrics.density, paint)
        }
        canvas.restore()
    }

    // Lite mode leaves out the tile borders that show the full map's detail.
    private fun drawTileGrid(canvas: Canvas, cx: Float, cy: Float) {
        val tile = (map.worldSize(map.cameraPosition.zoom) / (1 shl map.cameraPosition.zoom.toInt())).toFloat()
        val (ox, oy) = map.offsetOf(Point(0.0, 0.0))
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = GRID
        val reach = width + height
        val back = tile * ceil(reach / tile)
        var x = cx + ox % tile - back
        while (x < cx + reach) { canvas.drawLine(x, cy - reach, x, cy + reach, paint); x += tile }
        var y = cy + oy % tile - back
        while (y < cy + reach) { canvas.drawLine(cx - reach, y, cx + reach, y, paint); y += tile }
    }

    private fun drawObjects(canvas: Canvas, collection: MapObjectCollection, cx: Float, cy: Float) {
        collection.children.forEach { drawObject(canvas, it, cx, cy) }
    }

    private fun drawObject(canvas: Canvas, mapObject: MapObject, cx: Float, cy: Float) {
        when (mapObject) {
            is MapObjectCollection -> drawObjects(canvas, mapObject, cx, cy)
            is PolylineMapObject -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4 * resources.displayMetrics.density
                paint.color = mapObject.strokeColor
                mapObject.geometry.points.map { map.offsetOf(it) }.zipWithNext { a, b ->
                    canvas.drawLine(cx + a.first, cy + a.second, cx + b.first, cy + b.second, paint)
                }
            }
            is PlacemarkMapObject -> {
                val (dx, dy) = map.offsetOf(mapObject.geometry)
                val image: Bitmap? = mapObject.icon?.image ?: mapObject.viewProvider?.image()
                if (image == null) {
                    paint.style = Paint.Style.FILL
                    paint.color = DOT
                    canvas.drawCircle(cx + dx, cy + dy, 6 * resources.displayMetrics.density, paint)
                    return
                }
                val style = mapObject.style
                val scale = style.scale ?: 1f
                val anchorX = style.anchor?.x ?: 0.5f
                val anchorY = style.anchor?.y ?: 0.5f
                canvas.save()
                canvas.translate(cx + dx, cy + dy)
                // Unrotated icons stay upright on screen whatever the map's azimuth.
                if (style.rotationType == RotationType.ROTATE) canvas.rotate(mapObject.direction)
                else canvas.rotate(map.cameraPosition.azimuth)
                canvas.scale(scale, scale)
                canvas.drawBitmap(image, -anchorX * image.width, -anchorY * image.height, null)
                canvas.restore()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> moved = false
            MotionEvent.ACTION_MOVE -> if (event.pointerCount > 1) {
                val angle = angle(event)
                // Turning the fingers clockwise turns the map clockwise, which lowers the azimuth.
                if (map.rotateGesturesEnabled) map.rotateBy(lastAngle - angle)
                lastAngle = angle
                moved = true
            } else if (map.scrollGesturesEnabled && (event.x != lastX || event.y != lastY)) {
                map.panBy(event.x - lastX, event.y - lastY)
                moved = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> lastAngle = angle(event)
            MotionEvent.ACTION_UP -> {
                if (moved) map.gestureFinished() else performClick()
            }
        }
        // After a finger lifts, the remaining one carries the pan on without a jump.
        val index = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
        lastX = event.getX(index)
        lastY = event.getY(index)
        return true
    }

    private fun angle(event: MotionEvent) =
        Math.toDegrees(atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())).toFloat()

    private companion object {
        val GROUND = Color.rgb(0xEE, 0xEA, 0xDF)
        val GRID = Color.rgb(0xD8, 0xD3, 0xC4)
        val DOT = Color.rgb(0xE5, 0x39, 0x35)
        val USER = Color.rgb(0x1E, 0x88, 0xE5)
    }
}
