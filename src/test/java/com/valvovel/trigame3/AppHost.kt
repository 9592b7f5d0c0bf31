package com.valvovel.trigame3

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app in its host, not a test: `mvn test -Dtest=AppHost` creates MainActivity under
 * Robolectric, waits for the game page and follows its "Check for updates" link, printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = gameView(activity)
        println("${activity.javaClass.simpleName} with ${activity.resources.getResourceName(activity.applicationInfo.theme)}")
        idleUntil { shadowOf(view).lastLoadedUrl != null }
        println("Game page: ${shadowOf(view).lastLoadedUrl}")
        view.webViewClient.shouldOverrideUrlLoading(view, request("trigame://check-updates"))
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        println("${dialog.title}: ${dialog.message}")
    }
}
