/*
 * Checks the actions of the Settings row and the premium purchase, by clicking on-screen texts
 * through Host. The tests follow a slide duration from the settings dialog to a later slideshow's
 * duration button, check the About screen's name and version, and open and close the feedback
 * popup with Back. They also buy premium by switching BillingService's answersPaid, then check
 * that a bought slideshow goes past the 21-slide stop.
 */
package com.renvetix.tvgallery

import android.os.Looper
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.renvetix.tvgallery.model.AppPreferences
import com.renvetix.tvgallery.stubs.BillingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsAndPremiumTest {

    @get:Rule val folder = TemporaryFolder()

    /**
     * Shows the controls overlay and reads the content description of the fourth secondary button:
     * the duration button in the order repeat, shuffle, picture fit, duration.
     */
    private fun durationLabel(slideshow: SlideshowActivity): CharSequence {
        (slideshow.supportFragmentManager.findFragmentById(android.R.id.content) as SlideshowFragment)
            .showControlsOverlay(false)
        shadowOf(Looper.getMainLooper()).idle()
        return Host.views(slideshow.window.decorView).filter { it is FrameLayout && it.id == R.id.button }[3].contentDescription
    }

    @Test
    fun aSlideDurationSetInTheSettingsReachesTheNextSlideshow() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 2)))
        val main = Host.startWithAlbums().get()
        Host.click(main, "Settings")
        val settings = Host.next(main, SettingsActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idle()
        // These titles show that the default settings XML was loaded.
        for (title in listOf("Repeat", "Shuffle", "Picture mode", "Send usage statistics")) {
            assertTrue(title, title in Host.texts(settings))
        }
        Host.click(settings, "Slide duration")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Picks the dialog's second entry, index 1, which the next assert shows to be 10000 ms.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10000L, AppPreferences.getInstance(main).slideDuration)

        val slideshow = Host.openSlideshow(Host.openAlbum(main, "Beach").get(), 0).get()
        // The new slideshow reads the saved duration into its button label.
        assertEquals("10 seconds", durationLabel(slideshow))
    }

    @Test
    fun aboutShowsTheAppNameAndVersion() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 1)))
        val main = Host.startWithAlbums().get()
        Host.click(main, "About")
        val about = Host.next(main, SettingsActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idle()
        // The version text is the summary that SettingsFragment sets from the package info.
        assertTrue(Host.texts(about).containsAll(listOf("TV Gallery", "1.0")))
    }

    @Test
    fun feedbackShowsOverTheMainScreenAndBackClosesIt() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 1)))
        val main = Host.startWithAlbums().get()
        Host.click(main, "Feedback")
        // Feedback opens in the main activity's popup_frame, not in a new activity.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.popup_frame) is FeedbackFragment)
        assertTrue(main.getString(R.string.feedback_text) in Host.texts(main))

        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back empties popup_frame again.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.popup_frame))
    }

    @Test
    fun premiumIsBoughtOnlyWhenTheBillingServiceAnswersPaid() {
        // Twenty-two photos, so the free stop would be reached later in this test.
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 22)))
        val app = Host.startWithAlbums().get().let { main ->
            Host.click(main, "Go premium: slideshows without limit")
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.popup_frame) is PurchaseFragment)
            // Host.install sets answersPaid to false, so this attempt fails. The purchase screen
            // stays and nothing is recorded.
            Host.click(main, "Purchase")
            assertEquals("The purchase did not complete", ShadowToast.getTextOfLatestToast())
            assertFalse((main.application as App).isPurchased())

            BillingService.answersPaid = true
            Host.click(main, "Purchase")
            assertEquals("Thank you for going premium!", ShadowToast.getTextOfLatestToast())
            // A paid answer pops the purchase screen off the back stack.
            assertNull(main.supportFragmentManager.findFragmentById(R.id.popup_frame))
            main.application as App
        }
        // Premium is kept in SecurePreferences, so a new main activity sees it too.
        assertTrue(app.isPurchased())

        val main = Host.startWithAlbums().get()
        // Once premium is bought, the Settings row offers "Premium user", and clicking it thanks
        // the user again.
        Host.click(main, "Premium user")
        assertEquals("Thank you for going premium!", ShadowToast.getTextOfLatestToast())
        val slideshow = Host.openSlideshow(Host.openAlbum(main, "Beach").get(), 0).get()
        // Twenty-one presses from photo21 reach photo00, one past the free stop, with the
        // slideshow still in place.
        repeat(21) { Host.press(slideshow, KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertTrue(slideshow.supportFragmentManager.findFragmentById(android.R.id.content) is SlideshowFragment)
        assertEquals("photo00.jpg", Host.shownPhoto(slideshow))
    }
}
