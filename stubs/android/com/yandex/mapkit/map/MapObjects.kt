// Stand-in for Yandex MapKit (native renderer, not served): placemarks, polylines and the
// collections that hold them. Every change asks the map view to redraw.
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider

/**
 * Placemarks, polylines and nested collections live as plain Kotlin objects in the collection's
 * children list, which MapView walks when it draws. Each add, remove, clear, geometry, direction
 * or colour change, setIcon and setView only asks the owning view to redraw. Clearing or removing
 * an object marks it invalid, and for a collection its whole subtree too.
 */
abstract class MapObject internal constructor(internal val map: Map) {
    /** False once the object has been removed, alone or with its collection. */
    var isValid: Boolean = true
        internal set

    internal open fun invalidate() {
        isValid = false
    }
}

class MapObjectCollection internal constructor(map: Map) : MapObject(map) {
    internal val children = mutableListOf<MapObject>()

    fun addCollection(): MapObjectCollection = add(MapObjectCollection(map))

    fun addPlacemark(point: Point): PlacemarkMapObject = add(PlacemarkMapObject(map, point))

    fun addPlacemark(point: Point, view: ViewProvider, style: IconStyle): PlacemarkMapObject =
        add(PlacemarkMapObject(map, point).apply { setView(view, style) })

    fun addPolyline(polyline: Polyline): PolylineMapObject = add(PolylineMapObject(map, polyline))

    fun clear() {
        children.forEach { it.invalidate() }
        children.clear()
        map.view.requestRender()
    }

    fun remove(mapObject: MapObject) {
        if (children.remove(mapObject)) mapObject.invalidate()
        map.view.requestRender()
    }

    override fun invalidate() {
        super.invalidate()
        children.forEach { it.invalidate() }
    }

    private fun <T : MapObject> add(mapObject: T): T {
        children.add(mapObject)
        map.view.requestRender()
        return mapObject
    }
}

class PlacemarkMapObject internal constructor(map: Map, geometry: Point) : MapObject(map) {
    var geometry: Point = geometry
        set(value) {
            field = value
            map.view.requestRender()
        }
    var direction: Float = 0f
        set(value) {
            field = value
            map.view.requestRender()
        }
    internal var icon: ImageProvider? = null
        private set
    internal var viewProvider: ViewProvider? = null
        private set
    internal var style: IconStyle = IconStyle()
        private set

    fun setIcon(image: ImageProvider) = setIcon(image, IconStyle())

    fun setIcon(image: ImageProvider, style: IconStyle) {
        icon = image
        viewProvider = null
        this.style = style
        map.view.requestRender()
    }

    fun setView(view: ViewProvider, style: IconStyle) {
        viewProvider = view
        icon = null
        this.style = style
        map.view.requestRender()
    }
}

class PolylineMapObject internal constructor(map: Map, geometry: Polyline) : MapObject(map) {
    var geometry: Polyline = geometry
        set(value) {
            field = value
            map.view.requestRender()
        }
    var strokeColor: Int = 0xFF0066FF.toInt()
        set(value) {
            field = value
            map.view.requestRender()
        }
}

enum class RotationType { NO_ROTATION, ROTATE }

/** Unset fields keep the defaults: centred anchor, no rotation, natural size. */
class IconStyle {
    var anchor: PointF? = null
    var rotationType: RotationType? = null
    var scale: Float? = null
}
