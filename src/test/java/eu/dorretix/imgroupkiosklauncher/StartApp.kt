package eu.dorretix.imgroupkiosklauncher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command, not part of the test suite: `mvn -B test -Dtest=StartApp`, optionally with
 * `-Dkiosk.startUrl=http://127.0.0.1:8000/` and `-Dkiosk.seconds=5`. It launches MainActivity in
 * Robolectric as Android would, lets the host end the splash video and time pass, prints the text
 * on screen (dialogs included) and writes the screen to target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-mdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val startUrl = System.getProperty("kiosk.startUrl").orEmpty()
        KioskTestSupport.seedSettings { if (startUrl.isNotBlank()) setStartUrl(startUrl) }
        KioskTestSupport.onlineNetwork()
        val scenario = KioskTestSupport.launch()
        // The start checks run on IO threads: real time passes along with the main looper's.
        repeat(System.getProperty("kiosk.seconds", "5").toInt() * 2) {
            Thread.sleep(500)
            KioskTestSupport.idleFor(500)
            rule.waitForIdle()
        }
        println("---- screen text ----")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        scenario.onActivity { activity ->
            val screen = activity.window.decorView
            // Robolectric's WebView draws nothing: the page it shows is named instead.
            KioskTestSupport.findViews(screen).filterIsInstance<WebView>().forEach { println("web view: ${shadowOf(it).lastLoadedUrl}") }
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Dialogs are windows of their own: each is drawn centred over the activity.
            val windowManager = WindowManagerGlobal.getInstance()
            windowManager.viewRootNames.map { windowManager.getRootView(it) }.forEach { view ->
                canvas.save()
                canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- written: target/start-screen.png ----")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
