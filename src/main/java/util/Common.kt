/*
 * Shared helpers; the question list is loaded again from resources on every call.
 */
package util

import android.content.Context

import com.lie.detector.test.prank.scan.truthtest.R

object Common {
    /** The yes/no questions that a round asks, from the string-array resource. */
    fun listQuestion(context: Context): Array<String> = context.resources.getStringArray(R.array.list_question)
}
