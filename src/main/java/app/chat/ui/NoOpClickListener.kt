/*
 * Supplies one shared click listener whose handler does nothing when clicked.
 */
package app.chat.ui

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
