/*
 * Checks that when the embedded server cannot start, the activity writes the reason into its
 * inline page. One case holds port 8765 before launch, and the other runs where the native library
 * is not on java.library.path.
 */
package com.valvovel.trigame3

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartupFailureTest {
    @Test
    fun portAlreadyInUseIsShown() {
        // The socket stays bound for the whole wait and is closed afterwards by use.
        ServerSocket(8765, 50, InetAddress.getByName("127.0.0.1")).use {
            assertMessageShown("Port 8765 is already in use. Stop Trigame in Termux (Ctrl+C), then reopen this app.")
        }
    }

    @Test
    fun unloadableNativeLibraryIsShown() {
        assertMessageShown("Embedded Node library unavailable: no trigame-node in java.library.path")
    }

    private fun assertMessageShown(message: String) {
        val view = gameView(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The wait looks only at the inline HTML, since no page URL is expected to load.
        idleUntil { shadowOf(view).lastLoadDataWithBaseURL.data.contains(message) }
    }
}
