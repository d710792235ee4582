/*
 * Renders the app's first screen without a device. With native graphics, it draws the decor view
 * into an ARGB bitmap saved as a PNG, then prints every text found in the semantics tree. The
 * start.onboarded system property decides whether freshStart marks onboarding as done.
 */
package com.norvetra

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, "Start"): launches MainActivity in Robolectric on a phone-sized
 * screen, lets the splash pass, writes target/start.png and prints the texts on screen.
 * -Dstart.onboarded=true starts as after the onboarding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        freshStart(onboarded = System.getProperty("start.onboarded") == "true")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.passSplash()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, for example about 800 by 1600
                // pixels at 400 by 800 dp and xhdpi's scale of 2.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // The unmerged tree keeps texts that merging would fold into a parent node.
            val texts = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config }
            println("Screen (target/start.png):")
            rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
                .map { "${it.config.getOrNull(SemanticsProperties.EditableText) ?: it.config[SemanticsProperties.Text].joinToString(" ")}" }
                .filter { it.isNotBlank() }.forEach { println("  $it") }
        }
    }
}
