/*
 * Row holder that keeps a callback taking a Long id, which ActionIdClickListener invokes.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ActionIdHolder(val rowView: View, val callback: (Long) -> Unit): RecyclerView.ViewHolder(rowView) {

}
