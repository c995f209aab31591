// Stand-in for an ad network's banner, which is not rebuilt here: it shows a plain placeholder banner.
package ads

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

object BannerAd {
    /** Puts a banner with the word "Ad" into the container */
    fun loadInto(container: ViewGroup) {
        val banner = TextView(container.context)
        banner.text = "Ad"
        banner.gravity = Gravity.CENTER
        banner.setTextColor(Color.BLACK)
        banner.setBackgroundColor(Color.LTGRAY)
        banner.height = (50 * container.resources.displayMetrics.density).toInt()
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
