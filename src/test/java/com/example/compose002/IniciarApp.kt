/*
 * Launches MainActivity under Robolectric and writes a PNG snapshot of its first frame.
 */
package com.example.compose002

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The app's start: Robolectric launches MainActivity, as a phone's launcher would, and the screen
 * as it opens is saved to target/MainActivity.png. Not part of `mvn test`; see the README.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class IniciarApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        // The path is relative to the working directory, so target must already exist there.
        FileOutputStream("target/MainActivity.png").use {
            // The qualifiers give 411×891 dp at xxhdpi (3×), so the image is 1233×2673 pixels. PNG
            // is lossless, so the quality argument has no effect.
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
