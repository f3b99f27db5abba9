package com.example.panicbutton

import android.graphics.Bitmap
import android.graphics.Canvas
import com.example.panicbutton.stubs.LocalDocumentsProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity under Robolectric; prints the screen's texts and writes target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppPrefs(RuntimeEnvironment.getApplication()).setDriveTreeUri(LocalDocumentsProvider.register().first)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.idle()
        Screen.texts().forEach(::println)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
