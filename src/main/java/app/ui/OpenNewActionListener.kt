/*
 * Opens NewActionFragment as an overlay above the ActionsFragment, which becomes its callback.
 */
package app.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.valnenor.android.R
import com.valnenor.android.fragment.ActionsFragment
import com.valnenor.android.fragment.NewActionFragment

/**
 * Click listener that opens the screen for creating a new action.
 *
 * @property fragment current fragment
 */
class OpenNewActionListener(private val fragment: ActionsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val newActionFragment = NewActionFragment()
        newActionFragment.callback = fragment
        val args = Bundle()
        // The ACTION_EXTRA key is present but holds null.
        args.putSerializable("ACTION_EXTRA", null)
        newActionFragment.arguments = args

        val fm = (fragment.activity as AppCompatActivity).supportFragmentManager

        // Using add keeps the current screen underneath, and the back-stack entry named after
        // NewActionFragment lets a back press remove the overlay.
        fm.beginTransaction()
                .add(R.id.overlay_fragment_container, newActionFragment)
                .addToBackStack(NewActionFragment::class.java.name)
                .commit()
    }

}
