/*
 * Decides at startup between restoring a saved user and showing the login screen. A user JSON
 * stored under USER_PREF in the app's private preferences is parsed with Moshi and put into
 * AppState. Its token is added to ASNetwork and a login refresh starts. Without a stored user,
 * LoginFragment replaces this fragment and shares the logo.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.shared.AppState
import app.ui.listener.DashboardLoginCallback
import androidx.fragment.app.Fragment
import com.squareup.moshi.Moshi
import com.valnenor.android.R
import com.valnenor.android.activity.DashboardActivity
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.User

class SplashFragment: Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = Fade()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userJson = activity?.getSharedPreferences(activity?.packageName, Context.MODE_PRIVATE)
            ?.getString("USER_PREF", "").orEmpty()
        // The !! calls throw if the JSON parses to null or the user has no token.
        if (userJson.isNotBlank()) {
            val parser = Moshi.Builder().build()
            val userObject = parser.adapter(User::class.java).fromJson(userJson)!!
            AppState.user = userObject
            ASNetwork.addTokenInterceptor(userObject.token!!)
            ASNetwork.userLoginRefresh(DashboardLoginCallback(activity as DashboardActivity))
        } else {
            // The logo is registered as shared element "mainLogo", so the matching view in
            // LoginFragment can animate from it.
            val mainLogo = view.findViewById<View>(R.id.fragment_splash_logo)
            (activity as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .addSharedElement(mainLogo, "mainLogo")
                .replace(R.id.dashboard_fragment_container, LoginFragment())
                .commit()

        }
    }

    override fun onDestroyView() {
        val splashGraphic = requireView().findViewById<ImageView>(R.id.fragment_splash_graphic)
        // Starts a 300 ms fade of the splash graphic to transparent while the view is being torn
        // down.
        splashGraphic.animate().alpha(0f).setDuration(300)
        super.onDestroyView()
    }
}
