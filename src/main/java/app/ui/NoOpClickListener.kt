/*
 * Click listener that ignores every click, for places that need a listener where nothing should
 * happen.
 */
package app.ui

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        //do nothing
    }
}
