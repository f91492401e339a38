// Stand-in for the Yandex runtime (native, not served): the image a placemark shows.
package com.yandex.runtime.image

import android.graphics.Bitmap

class ImageProvider private constructor(internal val image: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap): ImageProvider = ImageProvider(bitmap)
    }
}
