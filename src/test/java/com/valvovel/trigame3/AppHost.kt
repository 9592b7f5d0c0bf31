package com.valvovel.trigame3

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, not a test: `mvn test -Dtest=AppHost` creates MainActivity under
 * Robolectric, waits for the game page and follows its "Check for updates" link, printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val activity = launch()
        println("${activity.javaClass.simpleName} with ${activity.resources.getResourceName(activity.applicationInfo.theme)}")
        println("Game page: ${shadowOf(gameView(activity)).lastLoadedUrl}")
        val dialog = shadowOf(checkForUpdates(activity))
        println("${dialog.title}: ${dialog.message}")
    }
}
