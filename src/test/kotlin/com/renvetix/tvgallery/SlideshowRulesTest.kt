/*
 * Tests the slideshow's building blocks under Robolectric on small fake photo sets: the
 * action-prefixed cursor wrapper, the reversing cursor adapter and the shuffle adapters layered
 * over it, the player's end-of-slides rule, the duration action and the panning rectangle
 * generator. The helpers build a MatrixCursor of photo rows, put it into a PhotoSlideshowAdapter
 * and read names back by position, so each test feeds rows in and compares what comes out at each
 * position.
 */
package com.renvetix.tvgallery

import android.graphics.RectF
import android.database.MatrixCursor
import androidx.leanback.media.PlayerAdapter
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.flaviofaria.kenburnsview.KenBurnsView
import com.renvetix.tvgallery.adapter.PhotoSlideshowAdapter
import com.renvetix.tvgallery.adapter.RecyclerObjectAdapter
import com.renvetix.tvgallery.adapter.RepeatingShuffleAdapter
import com.renvetix.tvgallery.adapter.ShuffleAdapter
import com.renvetix.tvgallery.model.ActionCursorWrapper
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.model.PhotoCursorMapper
import com.renvetix.tvgallery.player.SlideshowPlayer
import com.renvetix.tvgallery.player.action.DurationAction
import com.renvetix.tvgallery.player.action.RepeatAction
import com.renvetix.tvgallery.presenter.PanningTransitionGenerator
import com.renvetix.tvgallery.presenter.PhotoSlidePresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SlideshowRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Row i gets _id i + 10 and name "p"+i, so four rows have ids 10 to 13 and names p0 to p3;
     * because ids differ from positions, an id check can tell them apart.
     */
    private fun photos(count: Int) = MatrixCursor(arrayOf("_id", "_display_name")).apply {
        for (i in 0 until count) addRow(arrayOf<Any>(i + 10L, "p$i"))
    }

    private fun adapter(count: Int) = PhotoSlideshowAdapter(PhotoSlidePresenter(), PhotoCursorMapper()).apply {
        swapCursor(photos(count))
    }

    /**
     * Casts each object to Photo, so this helper works only on adapters whose objects are photos.
     */
    private fun names(adapter: com.renvetix.tvgallery.adapter.RecyclerObjectAdapter<*>, count: Int) =
        (0 until count).map { (adapter.getObject(it) as Photo).name }

    @Test
    fun actionCursorWrapperPutsItsActionsBeforeTheRows() {
        // Two rows plus one action give a count of 3: position 0 is the action, and positions 1
        // and 2 are p0 and p1.
        val cursor = ActionCursorWrapper(photos(2), "sort")
        assertEquals(3, cursor.count)
        assertTrue(cursor.moveToFirst() && cursor.isPositionedOnAction)
        assertEquals("sort", cursor.action)
        assertTrue(cursor.moveToNext() && !cursor.isPositionedOnAction)
        assertEquals("p0", cursor.getString(1))
        // Moving to position 3 fails and leaves the cursor at position 1, where moveToNext put it.
        assertFalse(cursor.moveToPosition(3))
        assertEquals(1, cursor.position)
        assertTrue(cursor.moveToLast())
        assertEquals("p1", cursor.getString(1))

        // A new cursor stands before the first position; there is none before position 0
        val fresh = ActionCursorWrapper(photos(1), "sort")
        val seen = mutableListOf<String>()
        // action is null on a photo row, so the loop collects the action label first and then the
        // photo name.
        while (fresh.moveToNext()) seen.add(fresh.action ?: fresh.getString(1))
        assertEquals(listOf("sort", "p0"), seen)
        assertFalse(fresh.moveToFirst() && fresh.moveToPrevious())
    }

    @Test
    fun cursorAdapterReversesAndTheShuffleAdaptersTranslatePositions() {
        val photos = adapter(4)
        photos.setReverseOrder(true)
        assertEquals(listOf("p3", "p2", "p1", "p0"), names(photos, 4))
        // Reversed, position 0 holds the last row, whose id is 3 + 10 = 13.
        assertEquals(13L, photos.getItemId(0))
        photos.setReverseOrder(false)

        val shuffled = RepeatingShuffleAdapter(photos)
        shuffled.shuffleEnabled = true
        assertEquals(setOf("p0", "p1", "p2", "p3"), names(shuffled, 4).toSet())
        shuffled.repeatEnabled = true
        assertEquals(Int.MAX_VALUE, shuffled.itemCount)
        // With repeat on, positions 4 to 7 give the same order as 0 to 3, so each lap reuses one
        // shuffled order.
        assertEquals(names(shuffled, 4), (4 until 8).map { (shuffled.getObject(it) as Photo).name })
        shuffled.shuffleEnabled = false
        // With shuffle off and repeat still on, position 9 wraps to 9 mod 4 = 1, which is p1.
        assertEquals("p1", (shuffled.getObject(9) as Photo).name)

        // Items removed from the wrapped adapter while shuffling leave no position behind
        val items = (0 until 20).toMutableList()
        val list = object : RecyclerObjectAdapter<RecyclerView.ViewHolder>() {
            override fun getObject(position: Int) = items[position]
            override fun getItemCount() = items.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        val shuffledList = ShuffleAdapter(list).apply { shuffleEnabled = true }
        // The backing list changes before the notification, and the notification is the only way
        // the shuffle adapter learns of the removal.
        items.subList(10, 20).clear()
        list.notifyItemRangeRemoved(10, 10)
        assertEquals((0 until 10).toSet(), (0 until shuffledList.itemCount).map { shuffledList.getObject(it) }.toSet())
    }

    @Test
    fun thePlayerEndsAtTheLastSlideUnlessRepeatIsOn() {
        val pager = ViewPager2(context)
        pager.adapter = RepeatingShuffleAdapter(adapter(2))
        val player = SlideshowPlayer(pager)
        var completed = 0
        player.callback = object : PlayerAdapter.Callback() {
            override fun onPlayCompleted(adapter: PlayerAdapter) { completed++ }
        }
        // Playback starts on the second and last of two slides.
        pager.setCurrentItem(1, false)
        player.play()
        player.next()
        // next() from the last slide stays on position 1, reports completion once and stops
        // playback.
        assertEquals(1 to 1, pager.currentItem to completed)
        assertFalse(player.isPlaying)

        // With repeat-all, next() moves the pager to position 2, past the two photos, and the
        // completion count stays at 1.
        player.setRepeatAction(RepeatAction.INDEX_ALL)
        player.play()
        player.next()
        assertEquals(2 to 1, pager.currentItem to completed)
        assertTrue(player.isPlaying)
        player.pause()
    }

    @Test
    fun durationActionKeepsItsIndexForADurationItLacks() {
        val action = DurationAction(context)
        action.setDuration(10000L)
        // 7000 is not a duration this action offers, so the selection stays at 10000.
        action.setDuration(7000L)
        assertEquals(10000L, action.selectedDuration)
    }

    @Test
    fun panningRectanglesStayInsideTheDrawableWithTheViewportShape() {
        val generator = PanningTransitionGenerator(KenBurnsView(context), 1000L)
        val drawable = RectF(0f, 0f, 4000f, 2000f)
        // Fifty generated transitions are checked, not just one.
        repeat(50) {
            val transition = generator.generateNextTransition(drawable, RectF(0f, 0f, 1920f, 1080f))!!
            for (rect in listOf(transition.sourceRect, transition.destinyRect)) {
                // An inset of -0.5 grows the drawable by half a pixel on each side, which allows
                // for float rounding at its edges.
                assertTrue("$rect", RectF(drawable).apply { inset(-0.5f, -0.5f) }.contains(rect))
                // Each rectangle must keep the viewport's 1920 by 1080 shape, a ratio of about
                // 1.778, within 0.01.
                assertTrue("$rect", abs(rect.width() / rect.height() - 16f / 9f) < 0.01f)
            }
        }
    }
}
