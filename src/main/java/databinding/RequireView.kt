package databinding

import android.view.View

/** Finds a view that a binding needs, failing as a generated view binding does when it is missing. */
internal fun <T : View> View.requireView(id: Int): T =
    findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
