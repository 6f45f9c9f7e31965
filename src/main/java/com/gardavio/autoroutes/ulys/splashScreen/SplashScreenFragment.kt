/*
 * Fragment that shows the splash layout until something removes it. It keeps no state, so its
 * lifecycle overrides only call super. Another class finds it by the container it occupies and
 * removes it there.
 */
package com.gardavio.autoroutes.ulys.splashScreen

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.gardavio.autoroutes.ulys.R

/**
 * A simple [Fragment] subclass.
 * Use the [SplashScreenFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SplashScreenFragment : Fragment() {

    /**
     * onAttach, onCreate and onDetach add nothing beyond the superclass behaviour.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SplashScreenFragment {
            // It takes no arguments and sets none, so this is the same as calling the constructor
            // directly.
            return SplashScreenFragment()
        }
    }
}
