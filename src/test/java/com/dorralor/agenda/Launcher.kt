/*
 * Launches MainActivity under Robolectric with native rendering, checks that a task title from the
 * starting data is shown, then copies the window's pixels into a bitmap and writes them out as a
 * PNG.
 */
package com.dorralor.agenda

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: Robolectric hosts MainActivity, as a phone would; Today must show the demo day. Saves target/start.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.onNodeWithText("Finish Linux quiz").assertExists()
        val window = rule.activity.window
        // The decor view must already be laid out, because Bitmap.createBitmap throws when the
        // width or height is zero.
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        // Idling the main looper runs what the copy posted to its handler before the bitmap is
        // written.
        shadowOf(Looper.getMainLooper()).idle()
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Local Agenda started; screenshot in target/start.png")
    }
}
