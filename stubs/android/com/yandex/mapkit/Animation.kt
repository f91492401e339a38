// Stand-in for Yandex MapKit (native renderer, not served): the animation a camera move asks for.
package com.yandex.mapkit

class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH, LINEAR }
}
