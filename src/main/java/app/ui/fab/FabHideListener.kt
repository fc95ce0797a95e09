/*
 * Makes a floating action button INVISIBLE once its hide finishes, so it keeps its layout space.
 */
package app.ui.fab

import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabHideListener : FloatingActionButton.OnVisibilityChangedListener() {
    override fun onHidden(fab: FloatingActionButton?) {
        fab?.visibility = View.INVISIBLE
    }
}
