/*
 * Drives MainActivity and its two-player screen under Robolectric, checking behavior from the
 * outside through view state, drawables, shared preferences and shown dialogs. Every test starts
 * through launch, which pauses the choreographer so animation frames wait for the clock. Time then
 * moves only through idle, in 100 ms steps, so delayed posts run in order. playRound walks one
 * full round on a fixed timeline and returns the result dialog, which the round and continue tests
 * then inspect.
 */
package ui.twoplayer

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lie.detector.test.prank.scan.truthtest.R
import com.lie.detector.test.prank.scan.truthtest.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TwoPlayerFragmentTest {
    /**
     * Sets the flag on the built but not yet created activity, so it is in place when onCreate
     * runs inside setup.
     */
    private fun launch(restart: Boolean = false): MainActivity {
        // Animation frames then wait for the clock, instead of moving it on while the looper idles.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().restartTo2Player = restart
        return controller.setup().get()
    }

    /** idleFor moves the clock first and then runs what is due, so a chain of delayed posts is stepped through. */
    private fun idle(millis: Long) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Sends one event straight to the view's dispatchTouchEvent at (1,1), so it reaches the view
     * without a hit test on the layout.
     */
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    /**
     * Throws NullPointerException when the id is not in the view tree, failing the test at the
     * lookup.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Compares resource ids: the shadow records which drawable resource built the ImageView's
     * drawable.
     */
    private fun MainActivity.image(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /**
     * A missing key reads as true, so false here means the screen has written the key.
     */
    private fun MainActivity.guideShown() = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        .getBoolean("KEY_SHOW_GUIDE_2_PLAYER", true)

    /**
     * Presses finger button 1 and lifts it, presses button 2 during the scan, then checks the
     * countdown and finish texts up to the result dialog.
     */
    private fun playRound(activity: MainActivity): Dialog {
        touch(activity.view(R.id.btnFinger1), MotionEvent.ACTION_DOWN)
        touch(activity.view(R.id.btnFinger1), MotionEvent.ACTION_UP)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.scan1).visibility)
        // The counter reads "5 ..." 500 ms after release, then drops by one each second, reaching
        // 1 at 4500 ms.
        for (count in 5 downTo 1) {
            idle(if (count == 5) 500 else 1000)
            assertEquals("$count ...", activity.text(R.id.tvMeasure))
            // Button 2 is pressed once the scan has begun, and scan2 must stay gone.
            if (count == 4) {
                touch(activity.view(R.id.btnFinger2), MotionEvent.ACTION_DOWN)
                assertEquals(View.GONE, activity.view<View>(R.id.scan2).visibility)
            }
        }
        // 2000 ms after the countdown, scan1 is gone; the finish steps then fall at 700, 1700,
        // 2700 and 3700 ms.
        idle(2000)
        assertEquals(View.GONE, activity.view<View>(R.id.scan1).visibility)
        val texts = listOf(R.string.measure_finish_tv1, R.string.measure_finish_tv2, R.string.measure_finish_tv3, R.string.measure_finish_tv4)
        val levels = listOf(R.drawable.light_2player_1, R.drawable.light_2player_2, R.drawable.light_2player_3, R.drawable.light_2player_4)
        for (step in 0..3) {
            idle(if (step == 0) 700 else 1000)
            assertEquals(activity.getString(texts[step]), activity.text(R.id.tvMeasure))
            assertEquals(levels[step], activity.image(R.id.imgLightLevel))
        }
        // The result dialog shows 2000 ms after the last finish step.
        idle(2000)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun opensWithQuestionAndStartPrompt() {
        val activity = launch()
        // The question is already set from the resource array while its text is still hidden
        // behind the start prompt.
        assertTrue(activity.text(R.id.tvQuestion) in activity.resources.getStringArray(R.array.list_question))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvStart).visibility)
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.tvQuestion).visibility)
    }

    @Test
    fun screenSurvivesRecreation() {
        // Recreation runs onCreate again, so a new fragment is built, and the start prompt must
        // still show.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvStart).visibility)
    }

    @Test
    fun guideOpensOnFirstVisitOnlyAndIconReopensIt() {
        val first = launch()
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        // The stored value is already false while the first guide is still open.
        assertFalse(first.guideShown())
        guide.findViewById<View>(R.id.btnOK)!!.performClick()
        assertFalse(guide.isShowing)

        // The shown-dialog list spans the whole test, so a count of 1 means the second launch
        // opened no guide on its own.
        val second = launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        second.view<View>(R.id.icGuide).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        // Both activities read the same preferences, so the stored value has gone from false to
        // true since the check above.
        assertTrue(second.guideShown())
    }

    @Test
    fun fingerButtonsWaitForTheStartPrompt() {
        val activity = launch()
        // Before the prompt is tapped, a press followed by a second of time must leave the measure
        // text hidden.
        touch(activity.view(R.id.btnFinger1), MotionEvent.ACTION_DOWN)
        idle(1000)
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.tvMeasure).visibility)

        activity.view<View>(R.id.tvStart).performClick()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvQuestion).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.rlLight).visibility)
        assertTrue(activity.view<View>(R.id.btnFinger1).isEnabled)
        assertTrue(activity.view<View>(R.id.btnFinger2).isEnabled)
    }

    @Test
    fun roundRunsFromAPressToAVerdictForEachPlayer() {
        val activity = launch(restart = true)
        val dialog = playRound(activity)
        val verdicts = listOf(activity.getString(R.string.truth), activity.getString(R.string.lie))
        // Each player's result may be either verdict, so the test accepts both.
        assertTrue(dialog.findViewById<TextView>(R.id.tvResult1)!!.text.toString() in verdicts)
        assertTrue(dialog.findViewById<TextView>(R.id.tvResult2)!!.text.toString() in verdicts)
    }

    @Test
    fun continueBringsBackTheIdleScreenForAnotherRound() {
        val activity = launch(restart = true)
        val dialog = playRound(activity)
        dialog.findViewById<View>(R.id.btnContinue)!!.performClick()
        // One 100 ms step lets work posted by the click run before the checks.
        idle(100)
        assertFalse(dialog.isShowing)
        assertEquals(R.drawable.off, activity.image(R.id.imgLight1))
        assertEquals(R.drawable.off, activity.image(R.id.imgLight2))
        assertEquals(R.drawable.batdau_dotho_1, activity.image(R.id.imgLightLevel))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.tvStart).visibility)
        // After a round, the prompt shows its finished-round text.
        assertEquals(activity.getString(R.string.tv_measure_start_finish), activity.text(R.id.tvStart))

        activity.view<View>(R.id.tvStart).performClick()
        // The second round must show a new dialog object, not the old one again.
        assertTrue(playRound(activity) !== dialog)
    }

    @Test
    fun restartOpeningSkipsThePromptAndClearsTheFlag() {
        val activity = launch(restart = true)
        // The flag is false again after launch, with the prompt hidden and the buttons enabled.
        assertFalse(activity.restartTo2Player)
        assertEquals(View.INVISIBLE, activity.view<View>(R.id.tvStart).visibility)
        assertTrue(activity.view<View>(R.id.btnFinger1).isEnabled)
    }

    @Test
    fun backButtonFinishesTheActivity() {
        val activity = launch()
        activity.view<View>(R.id.btnBack).performClick()
        // isFinishing turns true as soon as finish is called, before the activity is destroyed.
        assertTrue(activity.isFinishing)
    }
}
