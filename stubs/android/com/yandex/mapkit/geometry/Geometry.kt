// Stand-in for Yandex MapKit (native renderer, not served): geographic points, boxes and lines.
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double) {
    override fun toString() = "Point($latitude, $longitude)"
}

class BoundingBox(val southWest: Point, val northEast: Point)

class Polyline(val points: List<Point>)

class PolylineBuilder {
    private val points = mutableListOf<Point>()

    fun append(point: Point) {
        points.add(point)
    }

    fun build(): Polyline = Polyline(points.toList())
}

object BoundingBoxHelper {
    @JvmStatic
    fun getBounds(point: Point): BoundingBox = BoundingBox(point, point)

    @JvmStatic
    fun getBounds(box: BoundingBox): BoundingBox = BoundingBox(box.southWest, box.northEast)

    // A missing first box stands for "nothing yet", so the second alone gives the bounds.
    @JvmStatic
    fun getBounds(first: BoundingBox?, second: BoundingBox): BoundingBox {
        if (first == null) return getBounds(second)
        return of(listOf(first.southWest, first.northEast, second.southWest, second.northEast))
    }

    @JvmStatic
    fun getBounds(polyline: Polyline): BoundingBox = of(polyline.points)

    private fun of(points: List<Point>) = BoundingBox(
        Point(points.minOf { it.latitude }, points.minOf { it.longitude }),
        Point(points.maxOf { it.latitude }, points.maxOf { it.longitude })
    )
}
