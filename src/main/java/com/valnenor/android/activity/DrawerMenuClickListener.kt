/*
 * Turns taps on the dashboard's drawer and header into navigation. Each listener holds one
 * position constant, and onClick maps it to opening the drawer, the account settings sheet,
 * sign-out, or a screen reached after the back stack is cleared. It acts only through the
 * DashboardActivity it is given, that activity's fragment manager and views, and it logs an
 * analytics event for each navigation entry.
 */
package com.valnenor.android.activity

import android.view.Gravity
import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

import app.shared.AppState
import app.ui.AlertsFragment

import com.valnenor.android.R
import com.valnenor.android.fragment.FilesFragment

/**
 * Distinct position codes; a value not among them makes onClick do nothing.
 */
const val DRAWER_BUTTON = 0
const val DRAWER_PROFILE = 1
const val DRAWER_PROFILE_NAME = 2
const val DRAWER_PROFILE_EMAIL = 3
const val DRAWER_SETTINGS = 4
const val DRAWER_SIGN_OUT = 5
const val DRAWER_CHANNELS = 6
const val DRAWER_FILES = 7
const val DRAWER_ALERTS = 8

class DrawerMenuClickListener(private val position: Int, private val activity: DashboardActivity) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (position) {
            DRAWER_BUTTON ->{
                activity.openDrawer()
            }
            // Four positions share one action: the account settings sheet.
            DRAWER_PROFILE,
            DRAWER_PROFILE_NAME,
            DRAWER_PROFILE_EMAIL,
            DRAWER_SETTINGS ->{
                DashboardActivity.showAccountSettingsSheet(activity)
            }
            DRAWER_SIGN_OUT -> {
                AppState.analytics?.logEvent("sign_out", null)
                // true also deletes the saved user pref.
                activity.signOut(true)
            }
            DRAWER_CHANNELS -> {
                AppState.analytics?.logEvent("nav_channels", null)
                activity.findViewById<DrawerLayout>(R.id.dashboard_drawer)
                    .closeDrawer(Gravity.START)
                // One pop is queued per entry counted now, which clears the stack back to the
                // dashboard's root fragment.
                for (i in 0 until activity.supportFragmentManager.backStackEntryCount) {
                    activity.supportFragmentManager.popBackStack()
                }
            }
            DRAWER_FILES ->{
                AppState.analytics?.logEvent("nav_files", null)
                activity.findViewById<DrawerLayout>(R.id.dashboard_drawer)
                    .closeDrawer(Gravity.START)
                // popBackStack is asynchronous, but the queued pops run in order before the
                // transaction below: three entries give three pops, then the files screen is
                // added.
                for (i in 0 until activity.supportFragmentManager.backStackEntryCount) {
                    activity.supportFragmentManager.popBackStack()
                }
                // Swaps the header to the files menu before the files screen appears.
                activity.findViewById<View>(R.id.menu_channel_list).visibility = View.GONE
                activity.findViewById<View>(R.id.menu_files).visibility = View.VISIBLE
                activity.supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.dashboard_fragment_container,
                        FilesFragment.newInstance("", "Files", false)
                    )
                    .addToBackStack(FilesFragment::class.java.name)
                    .commitAllowingStateLoss()
            }
            DRAWER_ALERTS ->{
                AppState.analytics?.logEvent("nav_notifications", null)
                activity.findViewById<DrawerLayout>(R.id.dashboard_drawer)
                    .closeDrawer(Gravity.START)
                for (i in 0 until activity.supportFragmentManager.backStackEntryCount) {
                    activity.supportFragmentManager.popBackStack()
                }
                // Added to the overlay container, so the dashboard's main fragment stays beneath
                // the alerts.
                activity.supportFragmentManager.beginTransaction()
                    .add(R.id.overlay_fragment_container, AlertsFragment())
                    .addToBackStack(AlertsFragment::class.java.name)
                    .commitAllowingStateLoss()
            }
        }
    }
}
