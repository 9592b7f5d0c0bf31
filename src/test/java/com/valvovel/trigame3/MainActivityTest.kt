package com.valvovel.trigame3

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Both fields are read on every request, so a test can change the response between checks
     * without restarting the server.
     */
    private var status = 200
    private var release = ""
    /**
     * Port 0 lets the system pick a free port, which is read back through address.port.
     */
    private val updateSite = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/download/version.json") { exchange ->
            val bytes = release.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    @Before
    fun startUpdateSite() {
        updateSite.start()
        // The expected download URL in newerReleaseOffersItsDownloadPage is this base with
        // download.php appended, so the trailing slash matters.
        System.setProperty("trigame.updateSite", "http://127.0.0.1:${updateSite.address.port}/download/")
    }

    @After
    fun stopUpdateSite() {
        // Cleared so later tests in the same JVM do not read this address.
        System.clearProperty("trigame.updateSite")
        updateSite.stop(0)
    }

    @Test
    fun createsThemedActivityThatKeepsItsInstanceOnRotation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(R.style.Theme_Trigame, activity.applicationInfo.theme)
        val view = gameView(activity)
        // Until Node answers, the view shows inline HTML loaded with a base URL, and it has not
        // yet loaded a page URL.
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("Starting Trigame's built-in game server\u2026"))
        // The copy keeps every other configuration value and changes only the orientation.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // The same instance after the change shows that the activity was not recreated.
        assertSame(activity, controller.get())
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.resources.configuration.orientation)
        // Node must be up before this JVM exits.
        idleUntil { shadowOf(view).lastLoadedUrl != null }
    }

    @Test
    fun launchUnpacksFilesStartsNodeAndLoadsTheGamePage() {
        val activity = launch()
        // The marker records which asset release is unpacked, and the relaunch test depends on it.
        assertEquals("trigame-1.0.3", File(activity.filesDir, "trigame-host/.asset_release").readText())
        // These requests go straight to the server, not through the WebView.
        assertTrue(URL("http://127.0.0.1:8765/").readText().contains("trigame://check-updates"))
        assertTrue(URL("http://127.0.0.1:8765/local-info").readText().contains("\"service\":\"trigame-local\""))
    }

    @Test
    fun relaunchReusesNodeAndUnpacksOnlyAStaleRelease() {
        val index = File(launch().filesDir, "trigame-host/nodejs-project/public/index.html")
        // Three parentFile steps climb from public to trigame-host, where the marker sits.
        val marker = File(index.parentFile.parentFile.parentFile, ".asset_release")
        // An older marker makes the next launch unpack again, which overwrites the edited index.
        marker.writeText("trigame-1.0.2")
        index.writeText("edited")
        launch()
        assertEquals("trigame-1.0.3", marker.readText())
        assertTrue(index.readText().contains("trigame://check-updates"))
        // The marker is now current, so this edit should survive the third launch, showing that
        // unpacking was skipped.
        index.writeText("edited")
        launch()
        assertEquals("edited", index.readText())
    }

    @Test
    fun linksStayInTheGameViewOnlyForLocalHosts() {
        val activity = launch()
        val view = gameView(activity)
        for ((url, handled) in listOf(
            "http://127.0.0.1:8765/play" to false, "https://example.org/rules" to true, "market://details?id=x" to false,
        )) {
            assertEquals(url, handled, view.webViewClient.shouldOverrideUrlLoading(view, request(url)))
            // Reading nextStartedActivity removes it from the queue, so each pass sees only the
            // intent from its own URL.
            val started = shadowOf(activity).nextStartedActivity
            if (handled) assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started.action to started.data) else assertNull(started)
        }
    }

    @Test
    fun newerReleaseOffersItsDownloadPage() {
        // versionCode 104 is above the bundled 103, which leads to the offer.
        release = """{"applicationId":"com.valvovel.trigame3","versionCode":104,"versionName":"1.0.4","notes":"Faster rounds"}"""
        val activity = launch()
        var dialog = checkForUpdates(activity)
        assertEquals("Trigame update available", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Version 1.0.4 is available.\n\nFaster rounds"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's work runs on the main looper, so the looper is idled before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("http://127.0.0.1:${updateSite.address.port}/download/download.php"), started.data)
        dialog = checkForUpdates(activity)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sameReleaseIsUpToDate() {
        release = """{"applicationId":"com.valvovel.trigame3","versionCode":103,"versionName":"1.0.3"}"""
        val dialog = checkForUpdates(launch())
        assertEquals("Trigame is up to date", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("(version code 103)"))
    }

    @Test
    fun badOrMissingReleaseRecordIsUnavailable() {
        val activity = launch()
        val good = """{"applicationId":"com.valvovel.trigame3","versionCode":104}"""
        // The cases are a server error, a wrong applicationId, versionCode 0, and code 0, where
        // the server is stopped so the connection fails.
        for ((code, record) in listOf(
            500 to good, 200 to good.replace("trigame3", "other"), 200 to good.replace("104", "0"), 0 to good,
        )) {
            status = code
            release = record
            // The stop case comes last because no later case could reach the server.
            if (code == 0) updateSite.stop(0)
            // The record serves as the assertion message, which identifies the failing case.
            assertEquals(record, "Update check unavailable", shadowOf(checkForUpdates(activity)).title)
        }
    }
}

internal fun launch(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val view = gameView(activity)
    idleUntil { shadowOf(view).lastLoadedUrl != null }
    // The regex accepts any dotted host, provided the port is 8765.
    assertTrue(shadowOf(view).lastLoadedUrl.matches(Regex("http://[0-9.]+:8765/")))
    return activity
}

internal fun checkForUpdates(activity: MainActivity): AlertDialog {
    val view = gameView(activity)
    // Keeping the earlier dialog lets the wait skip one already shown by a previous check.
    val previous = ShadowAlertDialog.getLatestAlertDialog()
    assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, request("trigame://check-updates")))
    idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous } }
    return ShadowAlertDialog.getLatestAlertDialog()
}

/**
 * This relies on the WebView being the first child of the content view, and the cast throws
 * otherwise.
 */
internal fun gameView(activity: MainActivity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/**
 * The condition is polled every 50 ms, with queued main-looper tasks run between polls, because
 * background results reach the UI only through the looper. The test fails once 20,000 ms have
 * passed.
 */
internal fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Only the URL varies, and every request is a main-frame GET with a gesture.
 */
internal fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
