// Stand-in for Yandex MapKit (native renderer, not served): a change to a layer object.
package com.yandex.mapkit.layers

open class ObjectEvent
