package com.pridazo.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pridazo.demo.MainActivity
import com.pridazo.demo.ui.CastEngine
import com.pridazo.demo.ui.L10n
import android.net.wifi.WifiManager
import java.io.File
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, doing the host's part: starts the stand-in devices on 127.0.0.1, points the app's
 * settings at them, launches MainActivity under Robolectric on a phone-sized screen, passes the
 * splash, prints the texts the screen shows and saves it as target/launcher.png.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val ssdp = SsdpGroup().start()
        ssdp.join(DlnaRenderer("Living Room TV").start())
        val scenario = launch(ssdp)
        AirplayReceiver("Apple TV").start().announce()
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Living Room TV").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(L10n.s.selectDevice.takeIf { CastEngine.selected.value == null } ?: CastEngine.selected.value!!.name)
            .performClick()
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("── PridaZo shows ──")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val png = File("target/launcher.png")
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to ${png.absolutePath}")
        }
    }

    companion object {
        /** Starts MainActivity as the phone's launcher does, with SSDP searches going to [ssdp]. */
        fun launch(ssdp: SsdpGroup): ActivityScenario<MainActivity> {
            val app = ApplicationProvider.getApplicationContext<Context>()
            // Unlike the phone's launcher, which starts the app with nothing set, this writes the
            // SSDP group's address into the app's preferences before launch; commit() writes it
            // synchronously, so it is stored before the activity starts.
            app.getSharedPreferences("pridazo", Context.MODE_PRIVATE).edit().putString(CastEngine.SSDP_TARGET, ssdp.target).commit()
            // The phone's Wi-Fi address is this machine's.
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(
                ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) })
            return ActivityScenario.launch(MainActivity::class.java)
        }
    }
}
