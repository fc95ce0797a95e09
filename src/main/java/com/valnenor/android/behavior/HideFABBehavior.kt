/*
 * Hides a floating action button while the content under it scrolls down, and shows it again on
 * upward scrolls, as a CoordinatorLayout behavior. onStartNestedScroll opts the button into
 * vertical nested scrolls. onNestedScroll then reacts to the vertical distance that the scrolling
 * view consumed.
 */
package com.valnenor.android.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.ui.fab.FabHideListener
import com.google.android.material.floatingactionbutton.FloatingActionButton

class HideFABBehavior(context: Context, attrs: AttributeSet) :
  FloatingActionButton.Behavior(context, attrs) {

  // When nested scrolling occurs underneath the FAB
  override fun onNestedScroll(
    coordinatorLayout: CoordinatorLayout,
    child: FloatingActionButton,
    target: View,
    dxConsumed: Int,
    dyConsumed: Int,
    dxUnconsumed: Int,
    dyUnconsumed: Int,
    type: Int
  ) {
    super.onNestedScroll(
      coordinatorLayout,
      child,
      target,
      dxConsumed,
      dyConsumed,
      dxUnconsumed,
      dyUnconsumed,
      type
    )
    // A positive dyConsumed means the content moved toward its end. Each branch acts only when the
    // button is in the opposite state, so hide is never requested for a button that is not
    // visible.
    when {
      dyConsumed > 0 && child.visibility == View.VISIBLE -> {
        child.hide(FabHideListener())
      } // hide
      dyConsumed < 0 && child.visibility != View.VISIBLE -> child.show() // show
    }
  }

  // Always accept vertical nested scrolls
  override fun onStartNestedScroll(
    coordinatorLayout: CoordinatorLayout,
    child: FloatingActionButton,
    directTargetChild: View,
    target: View,
    axes: Int,
    type: Int
  ): Boolean {
    return when {
      // Returning true is what makes onNestedScroll receive these events. The check is an exact
      // equality, so combined or horizontal axes fall back to the default decision.
      axes == View.SCROLL_AXIS_VERTICAL -> true
      else -> super.onStartNestedScroll(
        coordinatorLayout,
        child,
        directTargetChild,
        target,
        axes,
        type
      )
    }
  }
}
