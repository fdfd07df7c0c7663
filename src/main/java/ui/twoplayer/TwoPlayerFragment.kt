/*
 * Runs a two-player round on one screen. A press on either finger button starts a sweep animation,
 * a vibration, alternating lights and a countdown, then a staged readout, then a dialog that shows
 * truth or lie for each player from a random boolean. All timing runs through Handler runnables.
 * Each one reposts itself and stops only when removeCallbacks is called on its own handler, so the
 * end of the countdown and onDestroy clear them. The runnables are built in onViewCreated, and
 * they must exist before startMeasuring posts them or onDestroy removes them.
 */
package ui.twoplayer

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.lie.detector.test.prank.scan.truthtest.R
import com.lie.detector.test.prank.scan.truthtest.activity.MainActivity

import databinding.FragmentTwoPlayerBinding
import databinding.ResultDialogBinding

import util.Common

import java.util.Random

/**
 * When restart is true, onViewCreated shows the round controls at once instead of waiting for a
 * tap on the start prompt.
 */
class TwoPlayerFragment(restart: Boolean = false) : Fragment() {
    private lateinit var anim: Animation
    private lateinit var vibratorBtnStart: Animation
    private lateinit var vibratorText: Animation
    private lateinit var vibrator: Vibrator
    /**
     * Both results are set only when the readout ends, each from its own Random.nextBoolean call.
     */
    private var player1Result = false
    private var player2Result = false
    private var countResult = 0
    private var isMeasuring = false
    private var isPaused = false
    /**
     * Counts countdown ticks. startMeasuring resets it to 0, values 1 to 5 show "5 ..." down to "1
     * ...", and a value above 5 ends the countdown.
     */
    private var countdownStep = 0
    /**
     * Counts readout ticks. Values 1 to 4 pick a finish text and a light-level image, and a value
     * above 4 shows the result dialog. It is reset to 0 when the countdown ends.
     */
    private var lineStep = 0
    /**
     * Toggle state for runnableLight. It starts false, so the first tick turns light 1 red.
     */
    private var isLightOn = false
    private val lightHandler = Handler()
    private lateinit var runnableLight: Runnable
    /**
     * Set by a finger press and cleared when the countdown ends. While either flag is true, both
     * buttons ignore new presses.
     */
    private var isScanning1 = false
    private var isScanning2 = false
    private lateinit var animatorScan1: ObjectAnimator
    private lateinit var animatorScan2: ObjectAnimator
    private val lightHandler1 = Handler()
    private lateinit var runnableLight1: Runnable
    private val lightHandler2 = Handler()
    private lateinit var runnableLight2: Runnable
    private var isLightOnRed1 = false
    private var isLightOnRed2 = false
    private val countdownHandler = Handler()
    private lateinit var runnableCountDown: Runnable
    private val measureFinishHandler = Handler()
    private lateinit var runnableSetTextAfterMeasure: Runnable
    private var restartTo2Player = restart
    private lateinit var binding: FragmentTwoPlayerBinding


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentTwoPlayerBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing every runnable stops pending ticks from touching the binding after destruction.
        // These lateinit runnables and the vibrator must already be set, which onViewCreated does.
        measureFinishHandler.removeCallbacks(runnableSetTextAfterMeasure)
        lightHandler.removeCallbacks(runnableLight)
        lightHandler1.removeCallbacks(runnableLight1)
        lightHandler2.removeCallbacks(runnableLight2)
        countdownHandler.removeCallbacks(runnableCountDown)

        vibrator.cancel()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The guide flag defaults to true, so the guide appears on the first view. It is then
        // written false, so later views skip it unless the guide icon sets it back to true.
        val isShow = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_MULTI_PROCESS)
            .getBoolean("KEY_SHOW_GUIDE_2_PLAYER", true)
        if (isShow){
            showGuideDialog()
            requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("KEY_SHOW_GUIDE_2_PLAYER", false).apply()
        }
        
        val listQuestion = Common.listQuestion(requireActivity())
        // Picks an index from 0 to size-1; for example, a list of 10 questions gives 0 to 9. An
        // empty list makes random() throw, so the list must hold at least one question.
        val randomValue = (0 until listQuestion.size).random()
        binding.tvQuestion.text = listQuestion[randomValue]

        vibratorBtnStart = AnimationUtils.loadAnimation(requireActivity(), R.anim.vibrate_btn_start)
        vibratorText = AnimationUtils.loadAnimation(requireActivity(), R.anim.vibrate_text)
        anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.nhap_nhay_anim)
        vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Each scan line sweeps down its finger button and back while that player is scanned.
        val sweep = resources.getDimension(R.dimen.finger_size) - binding.scan1.layoutParams.height
        // With finger_size of 200 px and a 10 px scan line, sweep is 190. The line then moves from
        // offset 0 to 190 px down.
        animatorScan1 = ObjectAnimator.ofFloat(binding.scan1, View.TRANSLATION_Y, 0f, sweep)
        animatorScan2 = ObjectAnimator.ofFloat(binding.scan2, View.TRANSLATION_Y, 0f, sweep)
        for (animator in listOf(animatorScan1, animatorScan2)) {
            // At 1000 ms each way with REVERSE and INFINITE, one down-and-up pass takes 2 seconds
            // and repeats until the countdown end cancels it.
            animator.duration = 1000
            animator.repeatCount = ObjectAnimator.INFINITE
            animator.repeatMode = ObjectAnimator.REVERSE
        }

        binding.tvGuide.setTextColor(Color.WHITE)
        binding.tvMeasure.setTextColor(requireActivity().getColor(R.color.green_text))
        binding.tvQuestion.setTextColor(Color.WHITE)
        binding.tvStart.setTextColor(Color.WHITE)

        // Reposts itself before toggling, so it blinks light 1 between red and off every 500 ms
        // until lightHandler1.removeCallbacks removes it.
        runnableLight1 = object : Runnable {
            override fun run() {
                lightHandler1.postDelayed(this, 500)

                if (isLightOnRed1) {
                    binding.imgLight1.setImageResource(R.drawable.off)
                    isLightOnRed1 = false
                } else {
                    binding.imgLight1.setImageResource(R.drawable.red)
                    isLightOnRed1 = true
                }
            }
        }

        // Same blink loop as runnableLight1, for light 2 on its own handler and flag.
        runnableLight2 = object : Runnable {
            override fun run() {
                lightHandler2.postDelayed(this, 500)

                if (isLightOnRed2) {
                    binding.imgLight2.setImageResource(R.drawable.off)
                    isLightOnRed2 = false
                } else {
                    binding.imgLight2.setImageResource(R.drawable.red)
                    isLightOnRed2 = true
                }
            }
        }


        // Swaps the two lights every 500 ms. On the first tick light 1 is red and light 2 is off.
        // On the next, light 1 is off and light 2 is green.
        runnableLight = object : Runnable {
            override fun run() {
                lightHandler.postDelayed(this, 500)

                if (isLightOn) {
                    binding.imgLight1.setImageResource(R.drawable.off)
                    binding.imgLight2.setImageResource(R.drawable.green)
                    isLightOn = false
                } else {
                    binding.imgLight1.setImageResource(R.drawable.red)
                    binding.imgLight2.setImageResource(R.drawable.off)
                    isLightOn = true
                }
            }
        }

        // startMeasuring posts this 500 ms after the press. Ticks at 0.5, 1.5, 2.5, 3.5 and 4.5 s
        // show 5 to 1. The tick at 5.5 s raises countdownStep to 6 with no matching branch, so "1
        // ..." stays up. The tick at 6.5 s sees 6 and ends the round.
        runnableCountDown = object : Runnable {
            override fun run() {
                if (countdownStep <= 5) {
                    countdownHandler.postDelayed(this, 1000)
                    countdownStep++
                    when (countdownStep) {
                        1 -> {
                            binding.tvMeasure.text = "5 ..."
                        }

                        2 -> {
                            binding.tvMeasure.text = "4 ..."
                        }

                        3 -> {
                            binding.tvMeasure.text = "3 ..."
                        }

                        4 -> {
                            binding.tvMeasure.text = "2 ..."
                        }

                        5 -> {
                            binding.tvMeasure.text = "1 ..."

                        }
                    }
                } else {
                    // This branch does not repost, so the countdown stops here; removeCallbacks
                    // also drops any other pending copy.
                    countdownHandler.removeCallbacks(runnableCountDown)
                    // Reset before the readout is posted, so its first tick moves lineStep to 1.
                    lineStep = 0

                    measureFinishHandler.postDelayed(
                        runnableSetTextAfterMeasure, 700
                    )

                    binding.anim.speed = 0.3f
                    // The finger buttons stay disabled after a round, until a tap on the start
                    // prompt runs showControls again.
                    binding.btnFinger1.isEnabled = false
                    binding.btnFinger2.isEnabled = false
                    // Clearing both flags here is what lets a later press start a new round, once
                    // showControls has enabled the buttons again.
                    isScanning1 = false
                    isScanning2 = false
                    animatorScan1.cancel()
                    animatorScan2.cancel()
                    binding.scan1.visibility = View.GONE
                    binding.scan2.visibility = View.GONE
                    binding.imgLight1.setImageResource(R.drawable.off)
                    binding.imgLight2.setImageResource(R.drawable.off)
                    // The vibration was started for 6000 ms and the round ends about 6.5 s after
                    // the press, so this stops it if it is still running.
                    stopVibration()
                    lightHandler.removeCallbacks(runnableLight)
                    lightHandler1.removeCallbacks(runnableLight1)
                    lightHandler2.removeCallbacks(runnableLight2)
                }
            }

        }

        // Runs 700 ms after the countdown and then every second. Ticks 1 to 4 show the four finish
        // texts and images. The fifth tick raises lineStep to 5 with no branch. The sixth, about
        // 5.7 s after the countdown ended, builds the result dialog.
        runnableSetTextAfterMeasure = object : Runnable {
            override fun run() {
                if (lineStep <= 4){
                    measureFinishHandler.postDelayed(this, 1000)
                    lineStep++

                    when (lineStep){
                        1 -> {
                            binding.tvMeasure.text = requireActivity().getString(R.string.measure_finish_tv1)
                            binding.imgLightLevel.setImageResource(R.drawable.light_2player_1)
                        }

                        2 -> {
                            binding.tvMeasure.text = requireActivity().getString(R.string.measure_finish_tv2)
                            binding.imgLightLevel.setImageResource(R.drawable.light_2player_2)
                        }

                        3 -> {
                            binding.tvMeasure.text = requireActivity().getString(R.string.measure_finish_tv3)
                            binding.imgLightLevel.setImageResource(R.drawable.light_2player_3)
                        }

                        4 -> {
                            binding.tvMeasure.text = requireActivity().getString(R.string.measure_finish_tv4)
                            binding.imgLightLevel.setImageResource(R.drawable.light_2player_4)
                        }
                    }
                } else {
                    measureFinishHandler.removeCallbacks(runnableSetTextAfterMeasure)

                    // Seeded with the current time. Each player's result is a separate
                    // nextBoolean, where true shows the truth string and false shows the lie
                    // string.
                    val random = Random(System.currentTimeMillis())
                    player1Result = random.nextBoolean()
                    player2Result = random.nextBoolean()

                    val dialog = AlertDialog.Builder(context)
                    val dialogBinding = ResultDialogBinding.inflate(layoutInflater)
                    dialogBinding.tvResult1.setText(if (player1Result) R.string.truth else R.string.lie)
                    dialogBinding.tvResult2.setText(if (player2Result) R.string.truth else R.string.lie)
                    dialog.setView(dialogBinding.root)
                    // Not cancelable, so back presses and outside taps do not close it. Only the
                    // continue button dismisses it, and that runs the dismiss listener.
                    dialog.setCancelable(false)
                    val createDialog = dialog.create()
                    createDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    createDialog.show()

                    countResult = requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_MULTI_PROCESS)
                        .getInt("KEY_COUNT_RESULT", 1)

                    dialogBinding.btnContinue.setOnClickListener {
                        createDialog.dismiss()
                    }

                    // Resets the screen to the start prompt with the finish text. The finger
                    // buttons stay disabled until a tap on that prompt runs showControls.
                    createDialog.setOnDismissListener {
                        binding.imgLight1.setImageResource(R.drawable.off)
                        binding.imgLight2.setImageResource(R.drawable.off)
                        binding.tvStart.text = requireActivity().getString(R.string.tv_measure_start_finish)
                        binding.tvStart.visibility = View.VISIBLE
                        binding.imgLightLevel.setImageResource(R.drawable.batdau_dotho_1)
                        binding.anim.visibility = View.VISIBLE
                        binding.tvMeasure.visibility = View.INVISIBLE
                        binding.tvStart.setTextColor(requireActivity().getColor(R.color.green_text))

                        isPaused = false
                        isMeasuring = false
                    }
                }
            }

        }

        // Start state: round controls hidden and finger buttons disabled until showControls runs.
        binding.tvGuide.visibility = View.INVISIBLE
        binding.tvQuestion.visibility = View.INVISIBLE
        binding.rlLight.visibility = View.INVISIBLE
        binding.btnFinger1.isEnabled =false
        binding.btnFinger2.isEnabled =false
        binding.tvStart.visibility = View.VISIBLE

        // A restart requires the host activity to be MainActivity. Its flag is reset so that later
        // creations start normally.
        if (restartTo2Player){
            showControls()
            (activity as MainActivity).restartTo2Player = false
        } else {
            // The start prompt keeps shaking until showControls clears its animation.
            binding.tvStart.startAnimation(vibratorBtnStart)
        }
        binding.tvStart.setOnClickListener {
            showControls()
        }

        binding.btnBack.setOnClickListener {
            requireActivity().finish()
        }

        // The listener runs only while the button is enabled. On DOWN during a running round, it
        // returns false and leaves the event to the view's default handling. Otherwise it starts
        // scan 1 and the round. UP or CANCEL only restarts the guide animation and sets the speed
        // to 1; the countdown goes on after the finger lifts.
        binding.btnFinger1.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isScanning1 || isScanning2) {
                        return@setOnTouchListener false
                    }

                    isScanning1 = true
                    binding.scan1.visibility = View.VISIBLE
                    animatorScan1.start()
                    startMeasuring()
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    startTextAnimation()
                    binding.anim.speed = 1f

                    true
                }

                else -> false
            }
        }

        // Mirrors player 1's listener with scan 2 and isScanning2. A press on either button locks
        // out both.
        binding.btnFinger2.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isScanning1 || isScanning2) {
                        return@setOnTouchListener false
                    }

                    isScanning2 = true
                    binding.scan2.visibility = View.VISIBLE
                    animatorScan2.start()
                    startMeasuring()
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    startTextAnimation()
                    binding.anim.speed = 1f

                    true
                }

                else -> false
            }
        }

        // Besides showing the guide now, this writes the flag back to true, so the guide also
        // opens on the next view creation.
        binding.icGuide.setOnClickListener {
            showGuideDialog()
            requireActivity().getSharedPreferences(requireActivity().packageName, Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("KEY_SHOW_GUIDE_2_PLAYER", true).apply()
        }
    }


    /**
     * countdownStep must be reset before runnableCountDown is posted, because its first tick, 500
     * ms later, reads it. The per-player blink loops are removed and the shared alternating loop
     * is posted with no delay.
     */
    private fun startMeasuring() {
        // The 6000 ms vibration spans the countdown, which the round-end branch cancels.
        vibrator.vibrate(6000)
        stopTextAnimation()
        binding.anim.speed = 0.8f

        lightHandler1.removeCallbacks(runnableLight1)
        lightHandler2.removeCallbacks(runnableLight2)
        lightHandler.postDelayed(runnableLight, 0)

        binding.tvQuestion.visibility = View.INVISIBLE
        binding.tvMeasure.visibility = View.VISIBLE
        binding.anim.visibility = View.VISIBLE
        binding.tvGuide.visibility = View.INVISIBLE
        binding.tvMeasure.text = "..."
        countdownStep = 0

        countdownHandler.postDelayed(runnableCountDown, 500)
    }

    /**
     * Returns the screen to the question view with red guide text and both lights off. It removes
     * the light, countdown and readout runnables, so no tick of the current round still runs.
     */
    private fun stopMeasuring() {
        binding.tvQuestion.visibility = View.VISIBLE
        binding.tvMeasure.visibility = View.INVISIBLE
        binding.anim.visibility = View.INVISIBLE
        binding.tvGuide.visibility = View.VISIBLE
        binding.tvGuide.setTextColor(Color.RED)
        startTextAnimation()
        binding.imgLight1.setImageResource(R.drawable.off)
        binding.imgLight2.setImageResource(R.drawable.off)

        lightHandler.removeCallbacks(runnableLight)
        countdownHandler.removeCallbacks(runnableCountDown)
        measureFinishHandler.removeCallbacks(runnableSetTextAfterMeasure)
    }

    private fun startTextAnimation() {
        binding.tvGuide.startAnimation(vibratorText)
    }

    /**
     * Called when a round starts so the guide text stops shaking; a finger release restarts it.
     */
    private fun stopTextAnimation() {
        binding.tvGuide.clearAnimation()
    }

    private fun stopVibration() {
        vibrator.cancel()
    }

    /**
     * Enables both finger buttons, which the touch listeners need before they respond. It also
     * replaces the shaking start prompt with the visible guide, question and lights, and starts
     * anim on both buttons.
     */
    private fun showControls() {
        binding.tvGuide.visibility = View.VISIBLE
        binding.tvQuestion.visibility = View.VISIBLE
        binding.rlLight.visibility = View.VISIBLE
        binding.btnFinger1.isEnabled = true
        binding.btnFinger2.isEnabled = true
        binding.tvStart.clearAnimation()
        binding.tvStart.visibility = View.INVISIBLE
        binding.btnFinger1.startAnimation(anim)
        binding.btnFinger2.startAnimation(anim)
    }

    /**
     * The dialog keeps the builder's default cancelable setting, so back also closes it, along
     * with the OK button.
     */
    private fun showGuideDialog(){
        val dialog = AlertDialog.Builder(requireActivity())
        val dialogView = layoutInflater.inflate(R.layout.guide_2player_dialog, null, false)

        // Both views are required by the dialog layout
        val btnOk = dialogView.findViewById<RelativeLayout?>(R.id.btnOK)
            ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.btnOK))
        val title = dialogView.findViewById<TextView?>(R.id.title)
            ?: throw NullPointerException("Missing required view with ID: " + dialogView.resources.getResourceName(R.id.title))

        dialog.setView(dialogView)

        val createDialog = dialog.create()
        // A transparent window background leaves only the inflated layout visible around the
        // dialog content.
        createDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createDialog.show()

        btnOk.setOnClickListener {
            createDialog.dismiss()
        }
    }
}
