/*
 * Shared click listener whose onClick does nothing, for views that need one set.
 */
package app.adapter

import android.view.View

object EmptyClickListener: View.OnClickListener{
    override fun onClick(v: View?) {
    }
}
