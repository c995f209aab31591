/*
 * Hides the soft keyboard every time a drawer reports a slide step, whether it is opening or
 * closing.
 */
package net.galvenex.morse

import android.content.Context
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.view.inputmethod.InputMethodManager

// Hides the soft keyboard as the drawer slides open
class KeyboardHidingDrawerListener : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        val imm = drawerView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The drawer view's window token picks the window whose keyboard is hidden; 0 passes no
        // flags.
        imm.hideSoftInputFromWindow(drawerView.windowToken, 0)
    }
}
