// Stand-in for an analytics service, which is not rebuilt here: it writes each event it is given to the log.
package analytics

import android.util.Log

object Analytics {
    fun logEvent(event: String) {
        Log.i("Analytics", event)
    }
}
