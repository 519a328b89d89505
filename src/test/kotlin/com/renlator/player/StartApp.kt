package com.renlator.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): MainActivity from its launcher intent under Robolectric, following the screens that
 * it starts until the first one settles; prints that activity and the text on screen, and saves a PNG where the
 * NATIVE graphics mode loads. With -Dlineup=1 a provider source on stubs/provider.py is stored first, as the sources
 * screen stores it, so the start goes on to the guide. Not a test (its name matches no Surefire pattern).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("lineup") == "1") {
            app.getSharedPreferences("bookoo", 0).edit().putString("type", "xtream")
                .putString("server", Stubs.url("provider")).putString("user", "demo").putString("pass", "demo").commit()
            app.getSharedPreferences("bookoo_free", 0).edit().putString("acct_mode", "provider").commit()
        }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        repeat(40) {
            settle()
            val next = shadowOf(app).nextStartedActivity ?: return@repeat
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        println("Resumed activity: " + activity.javaClass.name)
        texts(activity.window.decorView).forEach { println("  | $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val out = File("target/screen.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved: " + out.absolutePath)
        }
    }

    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
