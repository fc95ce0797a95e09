/*
 * A holder with no binding logic; it only wraps the view passed in.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SeenByViewHolder(emptyView: View) : RecyclerView.ViewHolder(emptyView)
