/*
 * LinearLayoutManager that can be inflated from XML attributes, turns off prefetching of upcoming
 * items and reports no support for predictive item animations.
 */
package com.valnenor.android.components

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * LinearLayoutManager without predictive item animations and item prefetch.
 */
class NoPredictiveAnimationsManager(
        context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int
) : LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    init {
        isItemPrefetchEnabled = false;
    }

    /**
     * Returning false makes RecyclerView skip its pre-layout pass for item animations.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
