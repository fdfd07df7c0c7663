/*
 * Shows the two-player screen: each creation sets the layout and puts a new TwoPlayerFragment,
 * given the current restartTo2Player value, into the container.
 */
package com.lie.detector.test.prank.scan.truthtest.activity

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.lie.detector.test.prank.scan.truthtest.R

import ui.twoplayer.TwoPlayerFragment

/** The program's start: it shows the two-player screen in its one container. */
class MainActivity : FragmentActivity() {
    // When true, the screen opens with its controls instead of the start prompt; the fragment clears it.
    var restartTo2Player = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Replace swaps out any fragment already in the container; the flag is read here, so it
        // must be set before onCreate runs.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, TwoPlayerFragment(restartTo2Player))
            .commit()
    }
}
