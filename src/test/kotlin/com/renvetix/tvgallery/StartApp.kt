package com.renvetix.tvgallery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.leanback.widget.Action
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import com.renvetix.tvgallery.model.Album
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android would, on a folder of pictures with one subfolder per album:
 * `mvn test -Dtest=StartApp -Dphotos=DIR`. It prints each row of the main screen and saves a
 * screenshot as target/main-screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // The test fails at once with this message when -Dphotos is not given.
        val photos = File(System.getProperty("photos") ?: error("give the pictures folder: -Dphotos=DIR"))
        Host.install(photos)
        val activity = Host.startMain().get()
        val main = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        // The library row is the second to last row. The lambda reads it again on each call, so
        // the wait below sees the row as it fills.
        val library = { (main.adapter.get(main.adapter.size() - 2) as ListRow).adapter }
        Host.idleUntil { library().size() > 0 }
        // The covers load through Glide
        val cards = Host.views(activity.window.decorView).filterIsInstance<ImageCardView>()
        // The card list is taken once, so only cards already on screen here are waited for.
        Host.idleUntil { cards.all { it.mainImage != null } }

        for (i in 0 until main.adapter.size()) {
            val row = main.adapter.get(i) as ListRow
            println(row.headerItem.name)
            for (j in 0 until row.adapter.size()) {
                when (val item = row.adapter.get(j)) {
                    is Album -> println("  ${item.name}: ${item.imageCount} pictures")
                    is Action -> println("  ${item.label1}")
                }
            }
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The covers cross-fade in from their first drawing on
        view.draw(Canvas(bitmap))
        // One second of looper time lets the cross-fade finish before the second drawing, which is
        // the one saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
