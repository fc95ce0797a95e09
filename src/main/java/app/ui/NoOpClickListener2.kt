package app.ui

import android.view.View

/**
 * Stateless, so one shared instance serves every view that must ignore clicks.
 */
object NoOpClickListener2 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
