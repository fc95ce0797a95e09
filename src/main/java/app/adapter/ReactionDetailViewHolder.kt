/*
 * A plain RecyclerView holder that keeps only its row view.
 */
package app.adapter

import androidx.recyclerview.widget.RecyclerView

class ReactionDetailViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view)
