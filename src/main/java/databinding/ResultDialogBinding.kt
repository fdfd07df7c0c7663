/*
 * Binds the result dialog's layout, looking up both verdict texts and the continue button when it
 * is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lie.detector.test.prank.scan.truthtest.R

/** View binding of res/layout/result_dialog.xml. */
class ResultDialogBinding private constructor(val root: LinearLayout) {
    val tvResult1: TextView = root.requireView(R.id.tvResult1)
    val tvResult2: TextView = root.requireView(R.id.tvResult2)
    val btnContinue: View = root.requireView(R.id.btnContinue)

    companion object {
        // Inflated with no parent; the layout's root must be a LinearLayout, or the cast throws
        // ClassCastException.
        fun inflate(inflater: LayoutInflater) =
            ResultDialogBinding(inflater.inflate(R.layout.result_dialog, null, false) as LinearLayout)
    }
}
