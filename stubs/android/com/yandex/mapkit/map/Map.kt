// Stand-in for Yandex MapKit (native renderer, not served): the map's camera, objects and
// listeners. Moves take effect at once; the projection is plain Web Mercator.
package com.yandex.mapkit.map

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

class Map internal constructor(internal val view: MapView) {

    fun interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }

    var cameraPosition: CameraPosition = CameraPosition(Point(0.0, 0.0), 1f, 0f, 0f)
        private set
    val mapObjects: MapObjectCollection = MapObjectCollection(this)
    private val cameraListeners = mutableListOf<CameraListener>()
    internal var rotateGesturesEnabled = true
        private set
    internal var scrollGesturesEnabled = true
        private set
    internal var liteMode = false
        private set

    // The stand-in jumps straight to the end of the animation: listeners hear a finished move,
    // then the caller's callback runs.
    @Suppress("UNUSED_PARAMETER")
    fun move(position: CameraPosition, animation: Animation, callback: CameraCallback?) {
        setCamera(position, CameraUpdateReason.APPLICATION, true)
        callback?.onMoveFinished(true)
    }

    fun addCameraListener(listener: CameraListener) {
        if (listener !in cameraListeners) cameraListeners.add(listener)
    }

    fun removeCameraListener(listener: CameraListener) {
        cameraListeners.remove(listener)
    }

    fun setRotateGesturesEnabled(enabled: Boolean) {
        rotateGesturesEnabled = enabled
    }

    fun setScrollGesturesEnabled(enabled: Boolean) {
        scrollGesturesEnabled = enabled
    }

    // The stand-in has no pinch zoom, so there is nothing to turn off.
    @Suppress("UNUSED_PARAMETER")
    fun setZoomGesturesEnabled(enabled: Boolean) = Unit

    fun setLiteModeEnabled(enabled: Boolean) {
        liteMode = enabled
        view.requestRender()
    }

    /** The camera that shows the whole box in the view, facing north. */
    fun cameraPosition(box: BoundingBox): CameraPosition {
        val west = x(box.southWest.longitude)
        val east = x(box.northEast.longitude)
        val north = y(box.northEast.latitude)
        val south = y(box.southWest.latitude)
        val density = view.resources.displayMetrics.density
        val width = if (view.width > 0) view.width.toDouble() else 256.0 * density
        val height = if (view.height > 0) view.height.toDouble() else 256.0 * density
        val fitX = if (east > west) log2(width / ((east - west) * TILE * density)) else MAX_ZOOM
        val fitY = if (south > north) log2(height / ((south - north) * TILE * density)) else MAX_ZOOM
        val zoom = min(fitX, fitY).coerceIn(0.0, MAX_ZOOM).toFloat()
        return CameraPosition(toPoint((west + east) / 2, (north + south) / 2), zoom, 0f, 0f)
    }

    internal fun setCamera(position: CameraPosition, reason: CameraUpdateReason, finished: Boolean) {
        cameraPosition = position
        view.requestRender()
        // A listener may move the camera again or drop itself, so a copy is walked.
        cameraListeners.toList().forEach { it.onCameraPositionChanged(this, position, reason, finished) }
    }

    /** Moves the target by a screen distance, turned by the map's azimuth. */
    internal fun panBy(dx: Float, dy: Float) {
        val position = cameraPosition
        val angle = Math.toRadians(position.azimuth.toDouble())
        val world = worldSize(position.zoom)
        val wx = (dx * cos(angle) - dy * sin(angle)) / world
        val wy = (dx * sin(angle) + dy * cos(angle)) / world
        val target = toPoint(x(position.target.longitude) - wx, y(position.target.latitude) - wy)
        setCamera(CameraPosition(target, position.zoom, position.azimuth, position.tilt), CameraUpdateReason.GESTURES, false)
    }

    internal fun rotateBy(degrees: Float) {
        val position = cameraPosition
        val azimuth = ((position.azimuth + degrees) % 360 + 360) % 360
        setCamera(CameraPosition(position.target, position.zoom, azimuth, position.tilt), CameraUpdateReason.GESTURES, false)
    }

    internal fun gestureFinished() {
        setCamera(cameraPosition, CameraUpdateReason.GESTURES, true)
    }

    /** Screen offset of a point from the view centre, before the azimuth turn. */
    internal fun offsetOf(point: Point): Pair<Float, Float> {
        val world = worldSize(cameraPosition.zoom)
        val target = cameraPosition.target
        return Pair(
            ((x(point.longitude) - x(target.longitude)) * world).toFloat(),
            ((y(point.latitude) - y(target.latitude)) * world).toFloat()
        )
    }

    internal fun worldSize(zoom: Float) = TILE * 2.0.pow(zoom.toDouble()) * view.resources.displayMetrics.density

    private companion object {
        const val TILE = 256.0
        const val MAX_ZOOM = 19.0

        fun x(longitude: Double) = (longitude + 180) / 360

        fun y(latitude: Double): Double {
            val rad = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
            return (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2
        }

        fun toPoint(x: Double, y: Double) =
            Point(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360 - 180)
    }
}

/** The window a map is drawn in; layers attach to it. */
class MapWindow internal constructor(internal val view: MapView)
