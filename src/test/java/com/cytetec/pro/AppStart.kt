package com.cytetec.pro

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start command (README): opens a screen as a user would, under Robolectric, prints the texts it
 * shows and saves a picture of it. Not part of the test suite (surefire leaves it out unless named).
 *   -Dactivity=MainTaxiActivity|MainProviderActivity|<any activity of the manifest>   (default: the first launcher)
 *   -Dlat=.. -Dlon=..   a location fix the device reports
 *   -Dbase_url=..       the back end the app talks to (default: the stand-in in stubs/server, started here)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class AppStart {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val activities = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        val wanted = System.getProperty("activity")?.takeIf { it.isNotEmpty() }
        val info = if (wanted == null) activities.first()
        else activities.first { it.name == wanted || it.name.endsWith(".$wanted") }
        // the back end stand-in starts with the app unless another back end is named
        val baseUrl = System.getProperty("base_url")?.takeIf { it.isNotEmpty() }
            ?: "http://127.0.0.1:${BackendServer().start()}/"
        baseUrl.let {
            context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit().putString("base_url", it).commit()
        }
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val lat = System.getProperty("lat")?.toDoubleOrNull()
        val lon = System.getProperty("lon")?.toDoubleOrNull()
        if (lat != null && lon != null) simulateFix(lat, lon)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>).setup().get()
        repeat(10) {
            Thread.sleep(300) // lets the back end's answers arrive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        val root = activity.window.decorView
        println("== ${info.name}: texts on the screen ==")
        collectTexts(root).forEach { println(it) }
        root.measure(
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1560, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 800, 1560)
        val bitmap = Bitmap.createBitmap(800, 1560, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-${info.name.substringAfterLast('.')}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${file.absolutePath} ==")
    }

    private fun collectTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        view is TextView && !view.text.isNullOrBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
