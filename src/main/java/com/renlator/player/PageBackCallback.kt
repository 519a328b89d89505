package com.renlator.player

import android.widget.Toast
import androidx.activity.OnBackPressedCallback

/** Back on the start screen never leaves the app; Home is the way out (as MainActivity.dispatchKeyEvent). */
class PageBackCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        Toast.makeText(activity, "Use Home to leave RenlaTor", Toast.LENGTH_SHORT).show()
    }
}
