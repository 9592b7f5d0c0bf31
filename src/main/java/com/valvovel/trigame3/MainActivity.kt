package com.valvovel.trigame3

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate; onConfigurationChanged checks isInitialized before touching it.
     */
    private lateinit var gameView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameView = WebView(this)
        gameView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Appends a suffix to the default agent string rather than replacing it.
            userAgentString = gameView.settings.userAgentString + " TrigameAndroid/3"
            mediaPlaybackRequiresUserGesture = false
            // Game content is loaded over http from the local server, so file URLs are not needed.
            allowFileAccess = false
        }
        gameView.webChromeClient = WebChromeClient()
        gameView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Only main-frame navigations to this exact scheme and host are intercepted;
                // returning true cancels the navigation itself.
                if (request.isForMainFrame && url.scheme == "trigame" && url.host == "check-updates") {
                    checkForUpdates()
                    return true
                }
                // A URL without a host or scheme is left to the WebView.
                val host = url.host ?: return false
                val scheme = url.scheme ?: return false
                // preferredLanIp is recomputed on every navigation, so the page's LAN address
                // stays inside the WebView even if it was loaded that way.
                return if ((host == "127.0.0.1" || host == "localhost" || host == preferredLanIp())
                    && (scheme == "http" || scheme == "https")
                ) {
                    false
                } else if (scheme == "http" || scheme == "https") {
                    // Any other web link goes to an external app; if none can handle it the error
                    // is swallowed, and the WebView still does not load it.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, url))
                    } catch (_: Exception) {
                    }
                    true
                } else {
                    // Non-web schemes such as about: or data: are handled by the WebView itself.
                    false
                }
            }
        }
        setContentView(gameView)
        showMessage("Starting Trigame's built-in game server\u2026")
        // Setup does file I/O, sleeps and network polling, so it must stay off the main thread.
        Thread({ initializeServer() }, "Trigame-Setup").start()
    }

    private fun initializeServer() {
        try {
            val hostRoot = File(filesDir, "trigame-host")
            val release = File(hostRoot, ".asset_release")
            val server = File(hostRoot, "nodejs-project/server.js")
            val index = File(hostRoot, "nodejs-project/public/index.html")
            // Re-extract the bundled server when the release marker or key files are missing or stale.
            if (!release.exists() || release.readText() != CONTENT_RELEASE || !server.isFile || !index.isFile) {
                copyAssetTree("nodejs-project", File(hostRoot, "nodejs-project"))
                // The public assets go under nodejs-project/public, the same place the index check
                // looks.
                copyAssetTree("public", File(hostRoot, "nodejs-project/public"))
                release.parentFile?.mkdirs()
                release.writeText(CONTENT_RELEASE)
            }
            // Only the thread that flips the flag from false to true starts Node. Because the flag
            // is process-wide, a recreated activity skips straight to polling the server that is
            // already running.
            if (nodeStarted.compareAndSet(false, true)) {
                // A listener found before Node starts belongs to another process; the flag is
                // reset so a later launch can try again.
                if (isPortListening()) {
                    nodeStarted.set(false)
                    showMessage("Port 8765 is already in use. Stop Trigame in Termux (Ctrl+C), then reopen this app.")
                    return
                }
                try {
                    // Both libraries must load before startNodeWithArguments is called; a link
                    // failure also resets the flag.
                    System.loadLibrary("node")
                    System.loadLibrary("trigame-node")
                } catch (error: UnsatisfiedLinkError) {
                    nodeStarted.set(false)
                    showMessage("Embedded Node library unavailable: " + (error.message ?: "Unknown error"))
                    return
                }
                Thread({
                    try {
                        // The array follows command-line form: the program name, then the script
                        // path.
                        startNodeWithArguments(arrayOf("node", server.absolutePath))
                    } catch (error: Throwable) {
                        Log.e("TrigameServer", "Embedded Node failed", error)
                        showMessage("Server failed: " + (error.message ?: "See Logcat"))
                    }
                }, "Trigame-Node").start()
            }
            // 60 polls with 200 ms sleeps is about 12 seconds, plus up to 600 ms connect and 600
            // ms read timeouts for each failed poll.
            repeat(60) {
                if (isTrigameServerReady()) {
                    // Falls back to loopback when no suitable LAN address exists; both hosts are
                    // kept in the WebView by shouldOverrideUrlLoading.
                    val host = preferredLanIp() ?: "127.0.0.1"
                    runOnUiThread {
                        // The activity may have finished during the wait, and its WebView may
                        // already be destroyed.
                        if (!isFinishing && !isDestroyed) {
                            gameView.loadUrl("http://$host:$PORT/")
                        }
                    }
                    return
                }
                Thread.sleep(200)
            }
            // Reached only after all 60 polls fail without an exception.
            showMessage("Trigame did not start. Check Android Studio Logcat for 'TrigameServer'.")
        } catch (error: Throwable) {
            Log.e("TrigameServer", "Startup error", error)
            showMessage("Unable to prepare Trigame files: " + (error.message ?: "See Logcat"))
        }
    }

    /**
     * A path with no children is copied as a file; otherwise the directory is created and each
     * child is copied recursively. For example, "public" becomes public/index.html and so on under
     * target.
     */
    private fun copyAssetTree(assetPath: String, target: File) {
        val children = assets.list(assetPath) ?: emptyArray()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            assets.open(assetPath).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        } else {
            target.mkdirs()
            for (child in children) {
                copyAssetTree("$assetPath/$child", File(target, child))
            }
        }
    }

    private fun isPortListening(): Boolean {
        return try {
            // A successful connect within 250 ms means something is listening; any exception
            // counts as free.
            Socket().use { socket -> socket.connect(InetSocketAddress("127.0.0.1", PORT), 250); true }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * An unrelated server on the port fails this check unless its body contains this exact compact
     * JSON fragment.
     */
    private fun isTrigameServerReady(): Boolean {
        return try {
            val connection = (URL("http://127.0.0.1:$PORT/local-info").openConnection() as HttpURLConnection).apply {
                connectTimeout = 600
                readTimeout = 600
            }
            val body = try {
                // An error status makes inputStream throw, which the outer catch turns into false.
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
            body.contains("\"service\":\"trigame-local\"")
        } catch (_: Exception) {
            false
        }
    }

    private fun preferredLanIp(): String? {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { network -> Collections.list(network.inetAddresses).map { network.name to it } }
                .filter { item ->
                    val address = item.second
                    address is Inet4Address && address.isSiteLocalAddress && !address.isLoopbackAddress
                }
                // Prefer Wi-Fi, then hotspot interfaces, then common private address ranges.
                .sortedWith(compareBy({
                    val name = it.first
                    val address = it.second.hostAddress
                    when {
                        name.startsWith("wlan") || name.startsWith("wifi") -> 0
                        name.startsWith("ap") || name.startsWith("swlan") -> 1
                        address.startsWith("192.168.") -> 2
                        address.startsWith("10.") -> 3
                        else -> 4
                    }
                }))
                .firstOrNull()
                ?.second
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun showMessage(message: String) {
        // & is replaced first. Otherwise the &lt; produced for "a<b" would turn into &amp;lt; and
        // show literally.
        val safe = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // Safe to call from the setup, Node or UI thread, since all WebView work is posted to the
        // UI thread.
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                gameView.loadDataWithBaseURL(
                    "about:blank",
                    "<!doctype html><html><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                        "<body style=\"background:#080810;color:#ffe3a4;font:17px system-ui;padding:26px\">" +
                        "<h2>Trigame 3</h2><p>$safe</p></body></html>",
                    "text/html", "UTF-8", null
                )
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::gameView.isInitialized) {
            // Posting defers the relayout until after the current configuration change is handled.
            gameView.post { gameView.requestLayout() }
        }
    }

    private fun installedVersionCode(): Long {
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older releases expose only the int versionCode.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Called from the WebViewClient callback on the UI thread, so the toast shows at once and the
     * network work moves to a thread.
     */
    private fun checkForUpdates() {
        Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show()
        Thread({
            try {
                // Both addresses come from one setting, so that runs and tests can point it at a local server.
                val site = System.getProperty("trigame.updateSite") ?: UPDATE_SITE
                // site must end with a slash, because paths are appended directly: ".../download/"
                // + "version.json".
                val endpoint = site + "version.json"
                val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    useCaches = false
                }
                val body = try {
                    // A non-200 status becomes an exception and ends in the error dialog.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("Update server returned HTTP ${connection.responseCode}")
                    }
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val update = JSONObject(body)
                // A missing applicationId reads as "" and is rejected like any mismatch.
                if (update.optString("applicationId") != packageName) {
                    throw IllegalStateException("Update information is for a different application")
                }
                // A missing or non-numeric versionCode defaults to -1; it is rejected along with
                // 0.
                val latest = update.optLong("versionCode", -1L)
                if (latest < 1L) throw IllegalStateException("Invalid update version")
                // Truncation bounds the dialog text to 60 and 500 characters.
                val latestName = update.optString("versionName", "new release").take(60)
                val notes = update.optString("notes", "").take(500)
                val current = installedVersionCode()
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // For example, latest 12 against installed 11 offers the update; an equal or
                    // lower code reports up to date.
                    if (latest > current) {
                        AlertDialog.Builder(this)
                            .setTitle("Trigame update available")
                            .setMessage("Version $latestName is available.\n\n$notes\n\nFinish any hosted game before installing the update.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Open download page") { _, _ ->
                                try {
                                    // The download page is built from the same base as
                                    // version.json.
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site + "download.php")))
                                } catch (_: Exception) {
                                    Toast.makeText(this, "Unable to open download page", Toast.LENGTH_LONG).show()
                                }
                            }
                            .show()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Trigame is up to date")
                            .setMessage("You already have the latest release (version code $current).")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (error: Exception) {
                // Network, HTTP, JSON and identity failures all share this dialog, with the
                // exception message appended.
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    AlertDialog.Builder(this)
                        .setTitle("Update check unavailable")
                        .setMessage("Couldn't check the Trigame website. Please check your Internet connection and try again.\n\n${error.message ?: "Network error"}")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }, "Trigame-Update-Check").start()
    }

    /**
     * Only the WebView is destroyed; the Node thread and nodeStarted are left as they are, so a
     * new activity in the same process reuses the running server.
     */
    override fun onDestroy() { gameView.destroy(); super.onDestroy() }

    /**
     * Runs on the Trigame-Node thread after both libraries are loaded.
     */
    private external fun startNodeWithArguments(arguments: Array<String>): Int

    companion object {
        private const val PORT = 8765
        private const val CONTENT_RELEASE = "trigame-1.0.3"
        private const val SERVER_URL = "http://127.0.0.1:$PORT/"
        private const val UPDATE_SITE = "https://trigame.example/download/"
        /**
         * Held in the companion object, so it is shared by every instance of the activity in the
         * process.
         */
        private val nodeStarted = AtomicBoolean(false)
    }
}
