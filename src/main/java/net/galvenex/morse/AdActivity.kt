package net.galvenex.morse

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import ads.BannerAd
import analytics.Analytics

// Base screen: the ad banner, analytics, and the store links of the drawer
abstract class AdActivity : AppCompatActivity() {
    /** The view that holds the banner */
    abstract val adViewId: Int

    fun initAdsAndAnalytics() {
        BannerAd.loadInto(findViewById<ViewGroup>(adViewId))
        Analytics.logEvent("app_open")
    }

    fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$STORE/apps/details?id=$packageName")
        startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
    }

    fun rateApp() {
        openStore("market://details?id=$packageName", "$STORE/apps/details?id=$packageName")
    }

    fun openDeveloperPage() {
        openStore("market://search?q=pub:$DEVELOPER", "$STORE/search?q=pub:$DEVELOPER")
    }

    /** Opens the store app, or the store's web page when no store app is there */
    private fun openStore(marketUri: String, webUri: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
        }
    }

    companion object {
        private const val STORE = "https://play.google.com/store"
        private const val DEVELOPER = "Galvenex"
    }
}
