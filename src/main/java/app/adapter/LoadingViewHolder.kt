package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Carries no state. The view is shown as inflated.
 */
class LoadingViewHolder(view: View): RecyclerView.ViewHolder(view)
