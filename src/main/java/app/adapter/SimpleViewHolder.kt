/*
 * Plain RecyclerView holder that adds nothing to the view it wraps.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view)
