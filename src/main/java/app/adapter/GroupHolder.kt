/*
 * Row holder that only keeps its view and a FileListener callback.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.FileListener

class GroupHolder(view: View, val callback: FileListener) : RecyclerView.ViewHolder(view) {

}
