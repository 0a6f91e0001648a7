package com.melvetix.safety

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app as a device does, with Robolectric as the device: resolves the launcher activity
 * from the manifest, starts it, lets its 2 s pass and shows the activity it opens. Not one of the
 * tests: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        val splash = show(launcher, launch)

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val main = show(next.component!!.className, next)
        println("Splash finished: ${splash.isFinishing}")

        val webView = shadowOf(main.findViewById<WebView>(R.id.webView))
        println("WebView loaded: ${webView.lastLoadedUrl}")
        println("JavaScript interface \"Android\": ${webView.getJavascriptInterface("Android")?.javaClass?.name}")
    }

    private fun show(name: String, intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        println("On screen: ${activity.javaClass.name}")
        return activity
    }
}
