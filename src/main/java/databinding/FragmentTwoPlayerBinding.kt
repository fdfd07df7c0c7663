/*
 * Holds typed references to the views of the two-player layout, so the screen's code reaches them
 * without repeated lookups. The private constructor looks up every view through requireView as
 * soon as the root exists. A layout missing any of these ids therefore fails at inflation, with a
 * NullPointerException naming the id, and not later when the view is used. inflate is the only way
 * to build one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.lie.detector.test.prank.scan.truthtest.R

/** View binding of res/layout/fragment_two_player.xml. */
class FragmentTwoPlayerBinding private constructor(val root: RelativeLayout) {
    val tvQuestion: TextView = root.requireView(R.id.tvQuestion)
    val tvGuide: TextView = root.requireView(R.id.tvGuide)
    val tvMeasure: TextView = root.requireView(R.id.tvMeasure)
    val tvStart: TextView = root.requireView(R.id.tvStart)
    val imgLight1: ImageView = root.requireView(R.id.imgLight1)
    val imgLight2: ImageView = root.requireView(R.id.imgLight2)
    val imgLightLevel: ImageView = root.requireView(R.id.imgLightLevel)
    val anim: LottieAnimationView = root.requireView(R.id.anim)
    val btnFinger1: View = root.requireView(R.id.btnFinger1)
    val btnFinger2: View = root.requireView(R.id.btnFinger2)
    val scan1: View = root.requireView(R.id.scan1)
    val scan2: View = root.requireView(R.id.scan2)
    val rlLight: RelativeLayout = root.requireView(R.id.rlLight)
    val btnBack: View = root.requireView(R.id.btnBack)
    val icGuide: View = root.requireView(R.id.icGuide)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentTwoPlayerBinding {
            // Inflating with attach set to false and adding the view by hand keeps the returned
            // view the layout's own root. With attach set to true, inflate returns the parent
            // instead, and the cast below would fail.
            val root = inflater.inflate(R.layout.fragment_two_player, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentTwoPlayerBinding(root as RelativeLayout)
        }
    }
}
